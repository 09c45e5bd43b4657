package io.github.privafen.kausway;

public final class R {
    private R() {}

    public static final class xml {
        public static int kausway_network_security_config = 0x7f160002;

        private xml() {}
    }
}
