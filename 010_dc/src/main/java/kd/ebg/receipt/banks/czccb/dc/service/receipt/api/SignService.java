/*
 * Gets a signature for an outgoing message by posting it over the framework's sign connection and
 * cutting the <sign>…</sign> element out of the reply. The Content-Type header is set on the
 * factory before the connection is made. Any failure in connecting, writing or reading is logged
 * and rethrown as a service exception that carries the original exception's text.
 */
package kd.ebg.receipt.banks.czccb.dc.service.receipt.api;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;

    public class SignService {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SignService.class);

    public static String getSignData(String data, String encoding) throws EBServiceException {
        // Null input is rejected before any connection is opened.
        if (data == null) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("签名失败,签名响应内容为空",
                            "SignService_0",
                            "ebg-receipt-banks-czccb-dc",
                            new Object[0]));
        }
        String signedData = "";
        try {
            ConnectionFactory connectionFactory = ConnectionFactory.getInstanceAutoInit();
            // This is set on the factory before createSignConnection so that the new connection
            // sends it.
            connectionFactory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
            IConnection con = connectionFactory.createSignConnection();
            con.openConnection();

            try (OutputStream out = con.getOutputStream()) {
                IOUtils.sendFully(out, data, encoding);

                try (InputStream in = con.getInputStream()) {
                    signedData = IOUtils.readFully(in);
                    // The cut runs from the start of "<sign>" to the end of "</sign>" (7 is that
                    // tag's length), so both tags are kept; for example "<r><sign>AB</sign></r>"
                    // gives "<sign>AB</sign>". If "<sign>" is absent, indexOf gives -1, substring
                    // throws and the catch below handles it.
                    signedData = signedData.substring(signedData.indexOf("<sign>"), signedData.indexOf("</sign>") + 7);
                    // Newlines are removed because the result is joined directly onto the request
                    // text; carriage returns are left as they are.
                    signedData = signedData.replace("\n", "");
                    return signedData;
                } catch (Exception e) {
                    logger.error("签名异常：" + e);
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("%s签名失败",
                                    "SignService_2",
                                    "ebg-receipt-banks-czccb-dc",
                                    new Object[0]), e.toString()));
                }
            } catch (Exception e) {
                // This also handles write failures from sendFully.
                logger.error("签名异常：" + e);
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("%s签名失败",
                                "SignService_2",
                                "ebg-receipt-banks-czccb-dc",
                                new Object[0]), e.toString()));
            }
        } catch (Exception e) {
            // This handles setup failures from the factory, createSignConnection and
            // openConnection, along with rethrows from the inner blocks.
            logger.error("签名异常：" + e);
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("%s签名失败",
                            "SignService_2",
                            "ebg-receipt-banks-czccb-dc",
                            new Object[0]), e.toString()));
        }
    }
}
