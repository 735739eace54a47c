/*
 * STAND-IN for the firmware server (a server these machines can't reach). Not part of the program
 * and not a test: a small HTTP server on this machine that serves the firmware .hex files of its
 * folder, listed in firmware.properties there.
 *
 *   java stubs/server/FirmwareServer.java 18080 stubs/server/firmware
 *
 * It takes the program's form posts (act = sbgc.get_firmware_list, sbgc.get_firmware,
 * sbgc.set_firmware) and answers in java.util.Properties text: error_code (0 for success) and
 * error_message, the list as count and firmware.N.version, versionId, description and date, and a
 * firmware in base64. set_firmware records the version for the device id.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FirmwareServer {

    static File folder;
    static final Properties catalogue = new Properties();
    static final Map<String, String> installed = new HashMap<String, String>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        folder = new File(args.length > 1 ? args[1] : "server/firmware");
        try (FileInputStream in = new FileInputStream(new File(folder, "firmware.properties"))) {
            catalogue.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", FirmwareServer::handle);
        server.start();
        System.err.println("Firmware server stand-in on port " + port + " with " + catalogue.getProperty("count") + " versions");
    }

    static void handle(HttpExchange exchange) {
        Properties answer = new Properties();
        try {
            Map<String, String> form = new HashMap<String, String>();
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String act = String.valueOf(form.get("act"));
            System.err.println("Firmware server stand-in: " + act + " " + form);
            if (act.equals("sbgc.get_firmware_list")) {
                int count = Integer.parseInt(catalogue.getProperty("count"));
                answer.setProperty("count", Integer.toString(count));
                for (int i = 0; i < count; i++)
                    for (String field : new String[] { "version", "versionId", "description", "date" })
                        answer.setProperty("firmware." + i + "." + field, catalogue.getProperty("firmware." + i + "." + field));
                answer.setProperty("error_code", "0");
            } else if (act.equals("sbgc.get_firmware")) {
                String file = fileOf(form.get("version"));
                if (file == null) {
                    answer.setProperty("error_code", "2");
                    answer.setProperty("error_message", "Firmware version " + form.get("version") + " is not available");
                } else {
                    byte[] data = Files.readAllBytes(new File(folder, file).toPath());
                    answer.setProperty("firmware", Base64.getEncoder().encodeToString(data));
                    answer.setProperty("error_code", "0");
                }
            } else if (act.equals("sbgc.set_firmware")) {
                installed.put(form.get("device_id"), form.get("version"));
                System.err.println("Firmware server stand-in: device " + form.get("device_id") + " now has version " + form.get("version"));
                answer.setProperty("error_code", "0");
            } else {
                answer.setProperty("error_code", "1");
                answer.setProperty("error_message", "Unknown act " + act);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            answer.store(text, null);
            exchange.sendResponseHeaders(200, text.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(text.toByteArray());
            }
        } catch (Exception e) {
            System.err.println("Firmware server stand-in: " + e);
            exchange.close();
        }
    }

    static String fileOf(String version) {
        int count = Integer.parseInt(catalogue.getProperty("count"));
        for (int i = 0; i < count; i++)
            if (catalogue.getProperty("firmware." + i + ".version").equals(version))
                return catalogue.getProperty("firmware." + i + ".file");
        return null;
    }
}
