// Stand-in for the licence decoder (app.detection2.LicenseDecoder), which is not in the sources.
// The real key format is unknown and no key may be made, so decode refuses every serial: the
// licence check stays in force and its callers take their "invalid licence" branch.
package app.detection2;

public final class LicenseDecoder {

    /** Always throws: no serial can be decoded here. */
    public static String decode(String serial) throws Exception {
        throw new Exception("licence serial refused");
    }
}
