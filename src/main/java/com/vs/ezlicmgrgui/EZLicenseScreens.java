package com.vs.ezlicmgrgui;

import java.util.StringTokenizer;

/**
 *      No-state, no-behavior screen-identification constants encapsulated in here
 *      so they can be conveniently shared across multiple screens.
 *
 *      Also some useful static methods.
 */
public class EZLicenseScreens {


    // Product identification
    public static final String EZLICENSE_PRODUCT_NAME   = "EasyLicenser";
    /**
     * Matches the 25 in EZLICENSE_PRODUCT_MAJOR_VSN and in the jar name shown in the command-line
     * usage.
     */
    public static final String EZLICENSE_VERSION_STRING = "2.5.01";
    public static final String EZLICENSE_VERSION_DATE = "August 31, 2007";

    public static final String EZLICENSE_VENDOR_NAME     = "Example Vendor Co";
    public static final String EZLICENSE_VENDOR_LOCATION = "Anytown, Example Region";
    public static final String EZLICENSE_PRODUCT_MAJOR_VSN = "25";


    // Screen names
    public static final String EZLICSCREEN_MAIN = "xit/ezlmpro.xit";
    public static final String EZLICSCREEN_ABOUT = "xit/about.xit";
    /**
     * This points to the same screen file as EZLICSCREEN_ABOUT.
     */
    public static final String EZLICSCREEN_MANAGEMYLICENSE = "xit/about.xit";
    public static final String EZLICSCREEN_REGISTER = "xit/register.xit";
    public static final String EZLICSCREEN_TERMS = "xit/terms.xit";

    public static final String EZLICSCREEN_DEFINECUSTOMER = "xit/createCustomer.xit";
    public static final String EZLICSCREEN_MANAGECUSTOMERS = "xit/manageCustomers.xit";
    public static final String EZLICSCREEN_CUSTOMERDETAILS = "xit/customerDetails.xit";

    public static final String EZLICSCREEN_MANAGEKEYS = "xit/manageKeys.xit";
    public static final String EZLICSCREEN_PUBLISHKEYS = "xit/publishKeys.xit";
    public static final String EZLICSCREEN_KEYDETAILS = "xit/keyDetails.xit";

    public static final String EZLICSCREEN_MANAGEPRODUCTS = "xit/manageProducts.xit";
    public static final String EZLICSCREEN_PRODUCTDETAILS = "xit/productDetails.xit";
    public static final String EZLICSCREEN_DEFINEPRODUCT = "xit/createProduct.xit";


    // Web-service addresses and filenames which store the results of the
    // web-services invocations
    public static final String EZLMDECLINE_URL ="http://www.vendor.example/ezlm/ezlmDecline.php";
    public static final String EZLMDECLINETEST_URL ="http://www.vendor.example/ezlm-test/ezlmDecline.php";

    public static final String EZLMACCEPT_URL ="http://www.vendor.example/ezlm/ezlmAccept.php";
    public static final String EZLMACCEPTTEST_URL ="http://www.vendor.example/ezlm-test/ezlmAccept.php";
    public static final String EZLMACCEPT_FILENAME = "accept.txt";

    public static final String EZLMRECHARGE_URL ="http://www.vendor.example/ezlm/ezlmRecharge.php";
    public static final String EZLMRECHARGETEST_URL ="http://www.vendor.example/ezlm-test/ezlmRecharge.php";
    public static final String EZLMRECHARGE_FILENAME = "recharge.txt";

    public static final String EZLMDEACTIVATE_URL ="http://www.vendor.example/ezlm/ezlmDeactivate.php";
    public static final String EZLMDEACTIVATETEST_URL ="http://www.vendor.example/ezlm-test/ezlmDeactivate.php";
    public static final String EZLMDEACTIVATE_FILENAME = "deactivate.txt";

    public static final String EZLMREGISTER_URL ="http://www.vendor.example/ezlm/ezlmRegister.php";
    public static final String EZLMREGISTERTEST_URL ="http://www.vendor.example/ezlm-test/ezlmRegister.php";
    public static final String EZLMREGISTER_FILENAME = "register.txt";

    public static final String EZLMBUGREPORT_URL ="http://www.vendor.example/ezlm/ezlmBugreport.php";
    public static final String EZLMBUGREPORTTEST_URL ="http://www.vendor.example/ezlm-test/ezlmBugreport.php";


    // Static methods

    /**
     *      Strip all whitespace from key file contents
     */
    public static String stripKey (String key) {
    
        String result = "";
        StringTokenizer st;
        try {
            // Only space, newline and tab act as separators; a carriage return or other whitespace
            // stays in the result.
            st = new StringTokenizer(key, " \n\t");
            while (st.hasMoreTokens()) {
               String tok = st.nextToken();
                // Tokens are joined with no separator, so "AB CD\nEF" becomes "ABCDEF".
                result += tok;
            }
        }
        catch (Exception e) {
            System.out.println("*** Got exception: " + e.getMessage());
       }
        return result;
    }
}
