// Stand-in for the common command bar's description of a button an app adds to the bar.
package com.norletor.commoncommandbar.buttons;

import com.norletor.commoncommandbar.buttons.enums.ButtonRegion;

/**
 * Immutable button description copied field by field from its builder at build(); a field the
 * builder never set stays null, 0 or false, because nothing is checked.
 */
public class ButtonInfo {
    public final String id;
    public final ButtonRegion region;
    public final int image;
    public final boolean colorFilterEnabled;

    private ButtonInfo(ButtonInfoBuilder builder) {
        id = builder.mId;
        region = builder.mRegion;
        image = builder.mImage;
        colorFilterEnabled = builder.mColorFilterEnabled;
    }

    public static class ButtonInfoBuilder {
        private final String mId;
        private ButtonRegion mRegion;
        private int mImage;
        private boolean mColorFilterEnabled;

        public ButtonInfoBuilder(String id) {
            mId = id;
        }

        public ButtonInfoBuilder withRegion(ButtonRegion region) {
            mRegion = region;
            return this;
        }

        public ButtonInfoBuilder withImage(int drawableId) {
            mImage = drawableId;
            return this;
        }

        public ButtonInfoBuilder withColorFilterEnabled(boolean enabled) {
            mColorFilterEnabled = enabled;
            return this;
        }

        public ButtonInfo build() {
            return new ButtonInfo(this);
        }
    }
}
