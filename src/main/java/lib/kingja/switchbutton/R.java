package lib.kingja.switchbutton;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int disableColor = 2130968925;
        public static final int selectedColor = 2130969530;
        public static final int selectedTab = 2130969531;
        public static final int strokeRadius = 2130969631;
        public static final int strokeWidth = 2130969632;
        public static final int switchTabs = 2130969670;
        public static final int textSize = 2130969765;
        public static final int typeface = 2130969849;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886119;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] SwitchMultiButton = new int[]{
                R.attr.disableColor,
                R.attr.selectedColor,
                R.attr.selectedTab,
                R.attr.strokeRadius,
                R.attr.strokeWidth,
                R.attr.switchTabs,
                R.attr.textSize,
                R.attr.typeface};
        public static final int SwitchMultiButton_disableColor = 0;
        public static final int SwitchMultiButton_selectedColor = 1;
        public static final int SwitchMultiButton_selectedTab = 2;
        public static final int SwitchMultiButton_strokeRadius = 3;
        public static final int SwitchMultiButton_strokeWidth = 4;
        public static final int SwitchMultiButton_switchTabs = 5;
        public static final int SwitchMultiButton_textSize = 6;
        public static final int SwitchMultiButton_typeface = 7;

        private styleable() {
        }
    }
}
