/*
 * Part of the local stand-ins for git hosts (GitHub, Azure Repos, Bitbucket Cloud): serves a bare
 * repository to git clone and fetch over git's smart HTTP protocol (version 0, JGit's UploadPack).
 * The caller checks the credentials (see basicPassword).
 */
package stubs.git;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;

public class SmartHttp {
    private static final String SERVICE = "git-upload-pack";

    private SmartHttp() {
    }

    /**
     * The password of the request's Basic credentials, or null.
     */
    public static String basicPassword(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return credentials.substring(credentials.indexOf(':') + 1);
    }

    /**
     * Answers 401 asking for Basic credentials: git sends the ones of its URL only then.
     */
    public static void askForCredentials(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"git\"");
        exchange.sendResponseHeaders(401, -1);
    }

    /**
     * Serves a call of git's (GET /{path}.git/info/refs, POST /{path}.git/git-upload-pack) on the
     * bare repository root/{path}.git; 404 for another call or a missing repository.
     */
    public static void serve(HttpExchange exchange, Path root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File gitDir = root.resolve(path.substring(1, path.indexOf(".git/") + 4)).toFile();
        String rest = path.substring(path.indexOf(".git/") + 5);
        boolean advertisement = rest.equals("info/refs") && "GET".equals(exchange.getRequestMethod());
        if (!gitDir.isDirectory() || !advertisement && !(rest.equals(SERVICE) && "POST".equals(exchange.getRequestMethod()))) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        try (Repository repository = new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build()) {
            UploadPack uploadPack = new UploadPack(repository);
            // Only protocol version 0 is spoken: a Git-Protocol version=2 request header is
            // ignored, whereas GitHub answers in version 2.
            uploadPack.setBiDirectionalPipe(false);
            exchange.getResponseHeaders().set("Content-Type", "application/x-" + SERVICE + (advertisement ? "-advertisement" : "-result"));
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (advertisement) {
                    PacketLineOut packets = new PacketLineOut(out);
                    packets.writeString("# service=" + SERVICE + "\n");
                    packets.end();
                    uploadPack.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(packets));
                } else {
                    // read whole: the server's fixed-length request stream passes skip() on to the connection
                    uploadPack.upload(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()), out, null);
                }
            }
        }
    }
}
