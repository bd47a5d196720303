// Replacement of the book store's server (it can't be had here), for the tests and the start:
// accounts, sign-in tokens and libraries held in memory, the catalogue read from catalogue.tsv
// (id, title, file, pages, cover), and the book and cover files served from files/. It speaks
// ApiClient's protocol: form posts under /api/ whose values are encrypted with AppUtils' keys,
// answers in JSON; the library entries' fields are encrypted the same way.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.AppUtils;

public class BookServer {
    private final HttpServer server;
    private final File folder;
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();   // id -> title, file, pages, cover
    private final Map<String, String[]> accounts = new HashMap<>();          // e-mail -> password, name
    private final Map<String, String> tokens = new HashMap<>();              // token -> e-mail
    private final Map<String, List<String>> libraries = new HashMap<>();     // e-mail -> book ids

    // Serves the catalogue in folder on a free port of this machine and points ApiClient at it;
    public static BookServer start(File folder) throws IOException {
        BookServer bookServer = new BookServer(folder);
        System.setProperty("jalbenex.api", bookServer.url() + "api/");
        return bookServer;
    }

    BookServer(File folder) throws IOException {
        this.folder = folder;
        for (String line : Files.readAllLines(new File(folder, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] book = line.split("\t");
            if (book.length == 5) catalogue.put(book[0], new String[]{book[1], book[2], book[3], book[4]});
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/", this::answer);
        server.createContext("/files/", this::sendFile);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        // the account calls are encrypted with the encryption key, the library calls with the app key;
        String key = call.equals("books") || call.equals("add") || call.equals("remove") ? AppUtils.getAppKey() : AppUtils.getEncryptionKey();
        String form = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
        Map<String, String> values = new HashMap<>();
        for (String pair : (form == null ? "" : form).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) values.put(nameValue[0], AppUtils.decryptData(URLDecoder.decode(nameValue[1], "UTF-8"), key));
        }
        try {
            Object result = respond(call, values);
            send(exchange, result == null ? 404 : 200, result == null ? new byte[0] : result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    // The answer to one call, or null for an unknown call;
    private Object respond(String call, Map<String, String> values) throws JSONException {
        String email = tokens.get(values.get("token"));
        Object result;
        switch (call) {
            case "signin": {
                String[] account = accounts.get(values.get("email"));
                if (account == null || account[0] == null || !account[0].equals(values.get("password"))) {
                    result = new JSONObject().put("Result", "10");
                } else {
                    result = signedIn(values.get("email"));
                }
                break;
            }
            case "signup":
                if (empty(values.get("email")) || empty(values.get("password"))) {
                    result = new JSONObject().put("Result", "10: e-mail and password are needed");
                } else if (accounts.containsKey(values.get("email"))) {
                    result = new JSONObject().put("Result", "0");
                } else {
                    accounts.put(values.get("email"), new String[]{values.get("password"), values.get("first_name") + " " + values.get("last_name")});
                    result = signedIn(values.get("email"));
                }
                break;
            case "register":   // Google sign-in: the account with this e-mail, made when there is none;
                if (empty(values.get("email"))) {
                    result = new JSONObject().put("Result", "10");
                } else {
                    if (!accounts.containsKey(values.get("email"))) accounts.put(values.get("email"), new String[]{null, values.get("name")});
                    result = signedIn(values.get("email"));
                }
                break;
            case "logout":
                result = new JSONObject().put("result", tokens.remove(values.get("token")) != null ? "done" : "notfound");
                break;
            case "books": {
                if (email == null) {
                    result = new JSONArray().put(new JSONObject().put("result", "notfound"));
                } else if (library(email).isEmpty()) {
                    result = new JSONArray().put(new JSONObject().put("result", "emptyLibrary"));
                } else {
                    JSONArray books = new JSONArray();
                    for (String id : library(email)) books.put(entry(id));
                    result = books;
                }
                break;
            }
            case "add": {
                String id = values.get("book");
                if (email == null || !catalogue.containsKey(id)) {
                    result = new JSONObject().put("result", "notfound");
                } else if (library(email).contains(id)) {
                    result = new JSONObject().put("result", "alreadyadded");
                } else {
                    library(email).add(id);
                    result = entry(id);
                }
                break;
            }
            case "remove":
                result = new JSONObject().put("result", email != null && library(email).remove(values.get("book")) ? "done" : "notfound");
                break;
            default:
                result = null;
        }
        return result;
    }

    private JSONObject signedIn(String email) throws JSONException {
        String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        return new JSONObject().put("Result", token).put("Name", accounts.get(email)[1]);
    }

    private List<String> library(String email) {
        if (!libraries.containsKey(email)) libraries.put(email, new ArrayList<String>());
        return libraries.get(email);
    }

    // A library entry: id, title, file address, pages and cover address, each encrypted;
    private JSONObject entry(String id) throws JSONException {
        String[] book = catalogue.get(id);
        String key = AppUtils.getAppKey();
        return new JSONObject()
                .put("ei", AppUtils.encryptData(id, key))
                .put("en", AppUtils.encryptData(book[0], key))
                .put("fu", AppUtils.encryptData(url() + "files/" + book[1], key))
                .put("tp", AppUtils.encryptData(book[2], key))
                .put("ia", AppUtils.encryptData(url() + "files/" + book[3], key));
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        File file = new File(new File(folder, "files"), new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }
}
