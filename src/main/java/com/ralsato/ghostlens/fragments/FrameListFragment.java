/*
 * Shows one page of up to twelve effect thumbnails in a fixed grid. The page index and the image
 * flag arrive in the arguments bundle and are read in onCreate before the view is built. Image
 * pages draw from every effect; other pages draw only from the available ones. A locked effect
 * shows a lock icon and asks LockManager to unlock it on tap. An unlocked effect opens
 * RecordActivity with the frame id and type. Slots past the last effect are hidden.
 */
package com.ralsato.ghostlens.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.util.LockManager;

public final class FrameListFragment extends Fragment {

    private int pageIndex = 0;
    private boolean forImage = false;

    public FrameListFragment() {
        // Required empty public constructor
    }

    /**
     * Values go in the arguments bundle because Android restores arguments when it recreates a
     * fragment, which constructor fields would not survive.
     */
    public static FrameListFragment newInstance(int pageIndex,boolean forImage) {
        FrameListFragment fragment = new FrameListFragment();
        Bundle args = new Bundle();
        args.putInt("INFO_PAGE_INDEX",pageIndex);
        args.putBoolean("INFO_FOR_IMAGE",forImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.fragment_frame_list, container, false);
        Drawable lockDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.vec_lock);

        Effect.EffectSource effects = forImage ? Effect.getAllEffects() : Effect.getAvailableEffects();
        final int itemCount = 12;
        // Page 2 starts at effect 24 and covers effects 24 to 35.
        int start = pageIndex * itemCount;
        int i = 0;
        for(i=0;i<itemCount;++i) {
            // A null item marks the end of the list and stops filling; i then points at the first
            // unused slot.
            Effect item = effects.get(start + i);
            if(item == null)
                break;
            // Relies on item00 through item11 having consecutive ids, so item00 + 5 is the sixth
            // slot.
            ImageView iv = fragment.findViewById(R.id.item00 + i);
            Drawable frameDrawable = AppCompatResources.getDrawable(getContext(), item.drawableRes);

            final boolean vip = !LockManager.getInstance().isUnlocked(item.variant);
            if(vip){
                iv.setImageDrawable(lockDrawable);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        LockManager.getInstance().requestUnlock(((Integer)view.getTag()).intValue(), view.getContext());
                    }
                });
                // The two tags mean different things: a locked slot stores the effect's variant
                // for the unlock request, while an unlocked slot stores its position (start + i)
                // as the frame id.
                iv.setTag(Integer.valueOf(item.variant));
            } else {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        int itemId = (Integer)view.getTag();
                        new StringBuilder().append(itemId).append(" = Handle Normal Frame");

                        Intent intent = new Intent(getActivity(), RecordActivity.class);
                        intent.putExtra("EXTRA_FRAME_ID",itemId);
                        // The frame type is 1 for image pages and 0 otherwise.
                        intent.putExtra("EXTRA_FRAME_TYPE",(forImage ? 1 : 0));
                        startActivity(intent);
                    }
                });
                iv.setTag(Integer.valueOf(start + i));
            }

            iv.setBackground(frameDrawable);
        }

        // Continues from where filling stopped: if only 5 effects remain, slots 5 to 11 are
        // hidden.
        for(;i<itemCount;++i){
            ImageView iv = fragment.findViewById(R.id.item00 + i);
            iv.setVisibility(View.GONE);
        }

        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so these fields are set before the grid is filled.
        // The arguments must exist, which holds when the fragment comes from newInstance.
        pageIndex = getArguments().getInt("INFO_PAGE_INDEX");
        forImage = getArguments().getBoolean("INFO_FOR_IMAGE");
    }
}
