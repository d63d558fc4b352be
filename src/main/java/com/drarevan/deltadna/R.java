package com.drarevan.deltadna;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f0d0020;
    }
    
    public static final class raw {
        public static final int iso_4217 = 0x7f0c0000;
    }
    
}
