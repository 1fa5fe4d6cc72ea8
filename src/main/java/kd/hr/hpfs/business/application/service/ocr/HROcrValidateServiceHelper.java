/*
 * Deprecated static helper that checks the OCR license before OCR is called, by dispatching to the
 * checkCVPLicense operation of the "ai"/"cvp" OcrService, logging the answer and returning it.
 */
package kd.hr.hpfs.business.application.service.ocr;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description: ocr识别服务辅助，主要是校验license
 */
@Deprecated
public final class HROcrValidateServiceHelper {

    private static final Log LOG = LogFactory.getLog(HROcrValidateServiceHelper.class);

    private static final String PRI_GROUP = "PROCVPR";

    private static final String PUB_GROUP = "PROCVPRN";

    private HROcrValidateServiceHelper() {
    }

    /**
     * 调用OCR接口前，先校验license
     */
    public static boolean checkOcrLicenseGroup(){
        // The dispatched call's result is cast straight to boolean, so a non-Boolean or null
        // answer fails here instead of returning false.
        boolean checkResult = (boolean) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "checkCVPLicense", new Object[]{});
        LOG.info("checkOcrLicenseGroup checkCVPLicense {}", checkResult);
        return checkResult;
    }
}
