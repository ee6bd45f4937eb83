/*
 * Checks Core's descriptor loading and archive unpacking between external storage and the app
 * files folder. Paths that climb out of their folder are refused, password-protected archives
 * unpack, and a sample archive that isn't a zip yields no assembly and no thumbnails. Settings and
 * Core are created fresh for every test after Singletons.reset.
 */
package com.galvadex.smartscreen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galvadex.Settings;
import com.galvadex.Singletons;
import com.galvadex.Utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final File storage = Environment.getExternalStorageDirectory();
    private Core core;

    @Before
    public void core() throws Exception {
        Singletons.reset();
        Settings.instance(RuntimeEnvironment.getApplication());
        core = Core.instance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anArchiveOutsideExternalStorageIsRefused() throws Exception {
        Files.write(new File(storage, "outside.json").toPath(),
                "{\"movie_id\":\"3\",\"name\":\"Outside\",\"arc_file\":\"../outside.zip\",\"frames\":[]}".getBytes());
        // An arc_file one level above storage makes loading fail.
        assertFalse(core.loadSettingsFromFile("/outside.json"));
    }

    @Test
    public void anEntryOutsideTheFolderIsRefused() throws Exception {
        File archive = new File(storage, "slip.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // The entry name climbs two folders above the target.
            zip.putNextEntry(new ZipEntry("../../slip.txt"));
            zip.write("x".getBytes());
        }
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1/");
        // getPath drops the trailing separator, so one is appended; unpackZip must return false
        // and write nothing outside.
        assertFalse(core.unpackZip(dir.getPath() + "/", archive.getPath()));
        assertFalse(new File(dir, "../../slip.txt").exists());
    }

    @Test
    public void anEncryptedArchiveUnpacks() throws Exception {
        File thumb = new File(storage, "0/thumb.png");
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), "solid".getBytes());
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("ZIP_PASSWORD");
        File archive = new File(storage, "encrypted.zip");
        // Adding the folder stores the entry as 0/thumb.png, encrypted with standard zip
        // encryption under a password.
        new ZipFile(archive).addFolder(thumb.getParentFile(), parameters);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "2");
        // Passes only if unpackZip opens the archive with that same password and writes the entry
        // under the target folder.
        assertTrue(core.unpackZip(dir.getPath() + "/", archive.getPath()));
        assertEquals("solid", new String(Files.readAllBytes(new File(dir, "0/thumb.png").toPath())));
    }

    @Test
    public void aSampleArchiveThatDoesNotUnpackGivesNoAssemblyAndNoThumbnails() throws Exception {
        File archive = new File(storage, "tearsofsteel/assembly.zip");
        archive.getParentFile().mkdirs();
        // Overwrites the sample archive with bytes that aren't a zip.
        Files.write(archive.toPath(), "not a zip".getBytes());
        assertNull(core.getAssembly());
        CRC32 crc = new CRC32();
        crc.update("Tears of Steel".getBytes());
        // The thumbnail folder is keyed by the CRC32 of the sample name, as FrameFragment looks it
        // up.
        assertTrue(Utils.getThumbs(RuntimeEnvironment.getApplication(), crc).isEmpty());
    }
}
