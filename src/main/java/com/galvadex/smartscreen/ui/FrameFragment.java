/*
 * Fragment that shows one frame of the assembly held by Core: the frame's name and its thumbnail,
 * both looked up by the index stored in its arguments. The thumbnail list comes from the folder
 * chosen by the CRC32 of the assembly name, so frames and thumbnails must share one order.
 */
package com.galvadex.smartscreen.ui;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvadex.Utils;
import com.galvadex.smartscreen.R;
import com.galvadex.smartscreen.core.Core;
import com.galvadex.smartscreen.core.model.Assembly;

import java.util.zip.CRC32;

/**
 * One frame of Core's assembly: its picture from the unpacked archive and its name.
 */
public class FrameFragment extends Fragment {

    private static final String ARG_FRAME_INDEX = "frame_index";

    /**
     * Only the index goes into the arguments bundle, which the platform restores when it recreates
     * the fragment.
     */
    public static FrameFragment newInstance(int frameIndex, MainActivity activity) {
        FrameFragment fragment = new FrameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FRAME_INDEX, frameIndex);
        fragment.setArguments(args);
        return fragment;
    }

    private int getFrameIndex() {
        return getArguments().getInt(ARG_FRAME_INDEX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frame, container, false);
        Assembly assembly = Core.instance().getAssembly();
        CRC32 crc = new CRC32();
        // The checksum of the name's bytes picks the folder that Utils.getThumbs lists; the same
        // index then selects the image within it.
        crc.update(assembly.getName().getBytes());
        ((TextView) view.findViewById(R.id.name)).setText(assembly.getFrames().get(getFrameIndex()).getName());
        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(
                BitmapFactory.decodeFile(Utils.getThumbs(getActivity(), crc).get(getFrameIndex()).getPath()));
        return view;
    }
}
