package com.garleria.camera;

/** The frames' strip; it differs from the filters' strip only in its items and labels. */
public class FramesAdapter extends FiltersAdapter {
    // Frame images among the assets; null stands for no frame.
    private static final String[] FRAMES = new String[] {
            null, "frames/frame1.png", "frames/frame2.png"
    };

    public FramesAdapter() {
        super(FRAMES);
    }

    @Override
    String getLabel(int position) {
        return position == 0 ? "None" : "Frame " + position;
    }
}
