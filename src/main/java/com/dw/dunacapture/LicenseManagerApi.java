/*
 * Checks a license serial by decoding it and, when it matches, configures `FeatureLicense` and
 * marks it valid; the plugin treats a return of 0 as a granted license.
 */
package com.dw.dunacapture;

import app.camera.FeatureLicense;

import app.detection2.LicenseDecoder;

public class LicenseManagerApi {

    /**
     * Returns 0 only when the first comma-separated field of the decoded text equals the fixed
     * tag. Any other tag, or any exception such as a missing second field, gives 1 with
     * `licenseValid` false.
     */
    public static int setupLicense(String licenseSerial){
        int serial = 1;
        try {
            String licResult = LicenseDecoder.decode(licenseSerial);
            String[] lic = licResult.split(",");
            if(lic[0].equals("DunaCaptureSDK")){
                FeatureLicense.parseLicense(lic[1]);
                FeatureLicense.licenseValid = true;
                serial = 0;
            } else{
                FeatureLicense.licenseValid = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            FeatureLicense.licenseValid = false;
        }
        return serial;
    }
}
