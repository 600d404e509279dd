/*
 * Stand-in for a bank's SFTP server (receipt_achieve_way "sftp": bank_ftp_ip, bank_ftp_port, ftp_user_name,
 * ftp_password, ftp_cert_path, ftp_path). Apache MINA SSHD on 127.0.0.1:17022 serving the folder <data>/sftp/
 * as "/" to every user. The logins are kept beside it, out of the users' reach, in <data>/sftp-auth/: password
 * login checks users.properties (user=password); key login accepts the public keys in authorized_keys for any
 * user named in users.properties. When the folder has no key pair yet, one is made: id_rsa (PEM, the file for
 * ftp_cert_path) and its public key is added to authorized_keys.
 */
package stubs.sftp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import stubs.StandIn;

public class SftpStandIn implements StandIn {

    public static final int PORT = 17022;

    private Path auth;

    @Override
    public void start(File dataDir) throws Exception {
        Path root = new File(dataDir, "sftp").getCanonicalFile().toPath();
        auth = new File(dataDir, "sftp-auth").getCanonicalFile().toPath();
        Files.createDirectories(root);
        makeKeyPairIfMissing();

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(PORT);
        // host key made in memory on each start (the project's code connects with StrictHostKeyChecking=no)
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        sshd.setKeyPairProvider(hostKeys);
        sshd.setPasswordAuthenticator((user, password, session) -> {
            String expected = users().getProperty(user);
            return expected != null && expected.equals(password);
        });
        sshd.setPublickeyAuthenticator((user, key, session) -> users().getProperty(user) != null && isAuthorized(key));
        sshd.setKeyboardInteractiveAuthenticator(null);
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
    }

    /** users.properties read on every login, so users can be added while the server runs. */
    private Properties users() {
        Properties users = new Properties();
        File file = auth.resolve("users.properties").toFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                users.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return users;
    }

    private boolean isAuthorized(PublicKey key) {
        Path file = auth.resolve("authorized_keys");
        if (!Files.isRegularFile(file)) {
            return false;
        }
        try {
            List<AuthorizedKeyEntry> entries = AuthorizedKeyEntry.readAuthorizedKeys(file);
            for (AuthorizedKeyEntry entry : entries) {
                PublicKey known = entry.resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);
                if (known != null && KeyUtils.compareKeys(known, key)) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return false;
    }

    /** The client key for key login (ftp_cert_path): made once, its public half added to authorized_keys. */
    private void makeKeyPairIfMissing() throws Exception {
        File privateKey = auth.resolve("id_rsa").toFile();
        if (privateKey.isFile()) {
            return;
        }
        Files.createDirectories(privateKey.getParentFile().toPath());
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        pair.writePrivateKey(privateKey.getPath());
        pair.writePublicKey(privateKey.getPath() + ".pub", "sftp-stand-in");
        byte[] pub = Files.readAllBytes(new File(privateKey.getPath() + ".pub").toPath());
        Files.write(auth.resolve("authorized_keys"), pub, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        pair.dispose();
    }
}
