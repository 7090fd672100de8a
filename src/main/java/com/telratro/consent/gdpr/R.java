package com.telratro.consent.gdpr;

public final class R {
    public static final class string {
        public static final int accept = 2131034170;
        public static final int label1 = 2131034172;
        public static final int label2 = 2131034173;
        public static final int label3 = 2131034174;
        public static final int no = 2131034175;
        public static final int ok = 2131034176;
        public static final int privacy = 2131034177;
        public static final int terms = 2131034178;
        public static final int yes = 2131034179;
    }
}
