// Stand-in of the platform class kd.bos.i18n.api.model.TelephoneParseResult: a parsed telephone number and the countries its code belongs to.
package kd.bos.i18n.api.model;

import java.util.List;

public class TelephoneParseResult {
    private final boolean success;
    private final String errorMsg;
    private final String telephone;
    private final List<String> countryList;

    public TelephoneParseResult(boolean success, String errorMsg, String telephone, List<String> countryList) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.telephone = telephone;
        this.countryList = countryList;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getTelephone() {
        return telephone;
    }

    public List<String> getCountryList() {
        return countryList;
    }
}
