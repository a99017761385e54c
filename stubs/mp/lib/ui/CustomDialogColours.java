/*
 * Stand-in (Fortumo library, see mp.MpUtils): the payment dialog's colours.
 */
package mp.lib.ui;

public class CustomDialogColours {
    public final int buttonBackgroundColour;
    public final int buttonTextColour;
    public final boolean roundCorners;

    private CustomDialogColours(Builder b) {
        buttonBackgroundColour = b.buttonBackgroundColour;
        buttonTextColour = b.buttonTextColour;
        roundCorners = b.roundCorners;
    }

    public static class Builder {
        private int buttonBackgroundColour;
        private int buttonTextColour;
        private boolean roundCorners;

        public Builder setButtonBackgroundColour(int colour) {
            buttonBackgroundColour = colour;
            return this;
        }

        public Builder setButtonTextColour(int colour) {
            buttonTextColour = colour;
            return this;
        }

        public Builder setRoundCorners() {
            roundCorners = true;
            return this;
        }

        public CustomDialogColours build() {
            return new CustomDialogColours(this);
        }
    }
}
