/*
 * Shows one of three help images, chosen by the page index from the arguments, in a subsampling
 * image view with user zoom turned off. Once the image is ready, it is scaled to cover the whole
 * container and centred.
 */
package com.ralsato.ghostlens.fragments;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ralsato.ghostlens.R;

public final class HelpFragment extends Fragment {

    private int pageIndex = 0;
    /**
     * Indexed by pageIndex, so valid pages are 0 to 2; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] helpImages = {
            R.drawable.ic_help_instruction1,
            R.drawable.ic_help_instruction2,
            R.drawable.ic_help_instruction3
    };

    public HelpFragment() {
        // Required empty public constructor
    }

    public static HelpFragment newInstance(int pageIndex) {
        HelpFragment helpFragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt("INFO_PAGE_INDEX",pageIndex);
        helpFragment.setArguments(args);
        return helpFragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_help, container, false);

        new StringBuilder("onCreateView = ").append(helpImages[pageIndex]).append(" ").append(pageIndex);

        final SubsamplingScaleImageView imageView = root.findViewById(R.id.imgHelp);
        imageView.setImage(ImageSource.resource(helpImages[pageIndex]));
        imageView.setZoomEnabled(false);
        // onReady fires once the image's source dimensions are known, so getSWidth and getSHeight
        // are valid inside it.
        imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public final void onReady() {
                int imageWidth = imageView.getSWidth();
                int imageHeight = imageView.getSHeight();
                int containerWidth = container.getWidth();
                int containerHeight = container.getHeight();

                float scaleX = (float)containerWidth / (float)imageWidth;
                float scaleY = (float)containerHeight / (float)imageHeight;
                // The larger factor fills both axes and crops the other one. A 1080x1920 container
                // and a 720x1600 image give 1.5 and 1.2, so 1.5 is used: the image becomes
                // 1080x2400 and is cropped vertically.
                float scale = (scaleX >= scaleY) ? scaleX : scaleY;

                // Rounding up, here from 1.5 to 2, keeps the chosen scale within the allowed
                // maximum.
                imageView.setMaxScale((float)Math.ceil(scale));
                // The centre is a point of the image, so its middle centres it in the container.
                imageView.setScaleAndCenter(scale,new PointF(imageWidth / 2f,imageHeight / 2f));
            }
        });

        return root;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("INFO_PAGE_INDEX");
    }
}
