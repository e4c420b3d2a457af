package app.mysettings;

/** The maker's payee numbers and the update address. */
final class Cfg {
    private Cfg() {}

    static String swishRaw() { return "070-174 06 05"; }
    static String vippsRaw() { return "070-174 06 06"; }

    /** Plain text: the newest version name on the first line, its download link on the second.
     *  The system property mysettings.update points it elsewhere, as the test runs do. */
    static String updateUrl() {
        return System.getProperty("mysettings.update", "https://mysettings.app/version.txt");
    }
}
