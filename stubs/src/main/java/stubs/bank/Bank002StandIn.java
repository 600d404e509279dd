/*
 * Stand-in for the BOCHK host-to-host front end as bank module 002_service (BOCHK_DC) speaks to it for
 * receipts (ports 18020 HTTPS, 18021 HTTP); protocol and data folder in the class comment.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.jdom2.Element;

/**
 * Stand-in for the BOCHK host-to-host front end (bank module 002_service): HTTPS on localhost port 18020
 * (self-made certificate from bochk-server.p12) and the same service in plain HTTP on 18021. POST of a
 * {@code BOCHKE2B{Head{PackageId, CustomerId, UserId, RequestTime}, Tx{...}}} document to the path in
 * bank.properties, in the charset of the request's Content-Type (UTF-8 when none); the reply uses the same
 * charset: {@code BOCHKE2B{Head{PackageId, TxStatus, ErrorCode, ErrorDesc}, Tx{...}}}, TxStatus S =
 * success, F = failed with ErrorCode/ErrorDesc.
 * <ul>
 * <li>{@code Tx/AcctActivityREQ{AcctNo, StartDate, EndDate (yyyy/MM/dd), TransCur (empty = all)}}:
 * {@code Tx/AcctActivityRLY{AcctNo, TransRecord/Result/Record*{TransRef, TransId, ValueDate, TransCur,
 * Amount, DrCr, Narrative}}} of the account's activity in the range.</li>
 * <li>{@code Tx/DnldFileREQ{RequestId}} (a TransRef): {@code Tx/DnldFileRLY{FileName, FileContent}},
 * FileContent = Base64 of the receipt file; with pgp=true Base64 of the OpenPGP message (encrypted to the
 * customer's public key customer_pgp_public.asc) whose literal data is that Base64 text.</li>
 * </ul>
 * Error codes: SP0001 bad message, SP0100 customer or user not allowed, SP0200 unknown transaction,
 * E11001 unknown account, E11071 "NO ACTIVITY FOUND ..." (no activity in the range), E12001 no file for
 * the request id.
 * <p>
 * Data folder banks/002: bank.properties (path, customerId, userId, pgp), accounts.txt (accNo|currency),
 * activity.txt (accNo|valueDate yyyyMMdd|TransRef|TransId|currency|amount|DrCr|narrative|file under
 * files/), customer_pgp_public.asc, bochk-server.p12 (password bochk-stand-in). Read on every request.
 */
public class Bank002StandIn extends StandInSupport {

    public static final int HTTPS_PORT = 18020;
    public static final int HTTP_PORT = 18021;
    static final String KEYSTORE_PASSWORD = "bochk-stand-in";

    private static final String[] COLUMNS = {"AcctNo", "ValueDate", "TransRef", "TransId", "TransCur", "Amount", "DrCr",
            "Narrative", "file"};
    private static final String[] RECORD_FIELDS = {"TransRef", "TransId", "ValueDate", "TransCur", "Amount", "DrCr", "Narrative"};
    private static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    public Bank002StandIn() {
        super("002");
    }

    @Override
    void serve() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dir, "bochk-server.p12"))));
        http(https).createContext("/", this::handle);
        http(HTTP_PORT).createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Charset charset = contentTypeCharset(exchange.getRequestHeaders().getFirst("Content-Type"), StandardCharsets.UTF_8);
        byte[] body = body(exchange);
        Properties props = properties();
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().equals(props.getProperty("path", "/").trim())) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        String packageId = "";
        Element tx = new Element("Tx");
        String status = "S";
        String errorCode = "";
        String errorDesc = "";
        try {
            Element req = parse(new String(body, charset), "SP0001", "INVALID REQUEST FORMAT");
            Element head = req.getChild("Head");
            Element reqTx = req.getChild("Tx");
            if (!"BOCHKE2B".equals(req.getName()) || head == null || reqTx == null) {
                throw new BankError("SP0001", "INVALID REQUEST FORMAT: BOCHKE2B/Head AND Tx EXPECTED");
            }
            packageId = childText(head, "PackageId");
            if (!props.getProperty("customerId", "").equals(childText(head, "CustomerId"))
                    || !props.getProperty("userId", "").equals(childText(head, "UserId"))) {
                throw new BankError("SP0100", "CUSTOMER OR USER NOT AUTHORIZED");
            }
            Element activity = reqTx.getChild("AcctActivityREQ");
            Element download = reqTx.getChild("DnldFileREQ");
            if (activity != null) {
                tx.addContent(activity(activity));
            } else if (download != null) {
                tx.addContent(download(download, props));
            } else {
                throw new BankError("SP0200", "UNKNOWN TRANSACTION");
            }
        } catch (BankError e) {
            status = "F";
            errorCode = e.code;
            errorDesc = e.getMessage();
            tx.removeContent();
        } catch (Exception e) {
            status = "F";
            errorCode = "SP9999";
            errorDesc = "SYSTEM ERROR: " + e;
            tx.removeContent();
        }
        Element root = new Element("BOCHKE2B");
        Element head = new Element("Head");
        add(head, "PackageId", packageId, "TxStatus", status, "ErrorCode", errorCode, "ErrorDesc", errorDesc);
        root.addContent(head);
        root.addContent(tx);
        byte[] data = toXml(root, charset.name()).getBytes(charset);
        send(exchange, 200, "application/xml;charset=" + charset.name(), data);
    }

    private Element activity(Element req) throws Exception {
        String accNo = childText(req, "AcctNo");
        String currency = childText(req, "TransCur");
        LocalDate start = date(childText(req, "StartDate"), SLASH, "SP0001", "INVALID DATE (yyyy/MM/dd EXPECTED): ");
        LocalDate end = date(childText(req, "EndDate"), SLASH, "SP0001", "INVALID DATE (yyyy/MM/dd EXPECTED): ");
        if (accountLine(accNo) == null) {
            throw new BankError("E11001", "ACCOUNT NOT FOUND OR NOT AUTHORIZED: " + accNo);
        }
        Element result = new Element("Result");
        for (Map<String, String> record : table("activity.txt", COLUMNS)) {
            LocalDate valueDate = LocalDate.parse(record.get("ValueDate"), BASIC);
            if (record.get("AcctNo").equals(accNo) && within(valueDate, start, end)
                    && (currency.isEmpty() || currency.equalsIgnoreCase(record.get("TransCur")))) {
                Element row = new Element("Record");
                for (String field : RECORD_FIELDS) {
                    String value = "ValueDate".equals(field) ? valueDate.format(SLASH) : record.get(field);
                    row.addContent(text(field, value));
                }
                result.addContent(row);
            }
        }
        if (result.getChildren().isEmpty()) {
            throw new BankError("E11071", "NO ACTIVITY FOUND FOR THE SPECIFIED PERIOD");
        }
        Element reply = new Element("AcctActivityRLY");
        reply.addContent(text("AcctNo", accNo));
        Element transRecord = new Element("TransRecord");
        transRecord.addContent(result);
        reply.addContent(transRecord);
        return reply;
    }

    private Element download(Element req, Properties props) throws Exception {
        String requestId = childText(req, "RequestId");
        File file = null;
        for (Map<String, String> record : table("activity.txt", COLUMNS)) {
            if (!requestId.isEmpty() && record.get("TransRef").equals(requestId)) {
                file = file(record.get("file"));
            }
        }
        if (file == null || !file.isFile()) {
            throw new BankError("E12001", "FILE NOT FOUND FOR REQUEST ID " + requestId);
        }
        String content = base64(file);
        if ("true".equalsIgnoreCase(props.getProperty("pgp", "false").trim())) {
            content = Base64.getEncoder().encodeToString(encrypt(content.getBytes(StandardCharsets.US_ASCII),
                    new File(dir, "customer_pgp_public.asc")));
        }
        Element reply = new Element("DnldFileRLY");
        reply.addContent(text("FileName", file.getName()));
        reply.addContent(text("FileContent", content));
        return reply;
    }

    /** An armoured OpenPGP message of the data, encrypted (AES-256, integrity packet) to the key ring's encryption key. */
    static byte[] encrypt(byte[] data, File publicKeyFile) throws Exception {
        PGPPublicKey key = null;
        try (InputStream in = PGPUtil.getDecoderStream(Files.newInputStream(publicKeyFile.toPath()))) {
            Iterator<PGPPublicKeyRing> rings = new BcPGPPublicKeyRingCollection(in).getKeyRings();
            while (key == null && rings.hasNext()) {
                for (Iterator<PGPPublicKey> keys = rings.next().getPublicKeys(); keys.hasNext(); ) {
                    PGPPublicKey candidate = keys.next();
                    // A sub key meant for encryption wins over the master key.
                    if (candidate.isEncryptionKey() && (key == null || !candidate.isMasterKey())) {
                        key = candidate;
                    }
                }
            }
        }
        if (key == null) {
            throw new IllegalStateException("no encryption key in " + publicKeyFile);
        }
        ByteArrayOutputStream literal = new ByteArrayOutputStream();
        try (OutputStream out = new PGPLiteralDataGenerator().open(literal, PGPLiteralData.BINARY, "receipt.b64",
                data.length, new Date())) {
            out.write(data);
        }
        byte[] plain = literal.toByteArray();
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                        .setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ArmoredOutputStream armored = new ArmoredOutputStream(result);
             OutputStream out = generator.open(armored, plain.length)) {
            out.write(plain);
        }
        return result.toByteArray();
    }

    private static SSLContext sslContext(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile.toPath())) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, new SecureRandom());
        return context;
    }
}
