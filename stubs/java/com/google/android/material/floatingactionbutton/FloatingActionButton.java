// Stand-in for material's FloatingActionButton (com.google.android.material:material, an AAR no registry here
// serves): an image button; GameActivity.floatBtn calls only what ImageButton already has.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context) {
        super(context);
    }
}
