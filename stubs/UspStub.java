// 替身（stand-in）：平台 HTTP 接口在此无法获得，本文件以 JDK 自带的 com.sun.net.httpserver 代替其两个接口：
//   GET  /ConfigApi/GetConfig?systemId=&version=&clientId=&lastTime=  由 DATA_DIR/{systemId}/{version}/ 下的
//        items.properties 与 files/* 计算应答（只含修改时间晚于 lastTime 的配置）
//   POST /EmailApi/SendEmail  解析 multipart/form-data，每封邮件写入 OUTBOX_DIR/{n}/（fields.properties 与附件）
// 运行：java stubs/UspStub.java PORT DATA_DIR OUTBOX_DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class UspStub {
    interface Action { String Run(HttpExchange exchange) throws Exception; }

    public static void main(String[] args) throws Exception {
        File data = new File(args[1]), outbox = new File(args[2]);
        outbox.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        Serve(server, "/ConfigApi/GetConfig", exchange -> GetConfig(data, Query(exchange)));
        Serve(server, "/EmailApi/SendEmail", exchange -> SendEmail(outbox, exchange));
        server.start();
        System.out.println("UspStub listening on 127.0.0.1:" + args[0]);
    }

    static void Serve(HttpServer server, String path, Action action) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                body = action.Run(exchange);
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e);
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    static Map<String, String> Query(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** {"Time":服务器毫秒,"Items":{...},"Files":{...}}；未知系统或版本应答空表 */
    static String GetConfig(File data, Map<String, String> query) throws Exception {
        // 文件修改时间所用的时钟略慢于 currentTimeMillis（此处相差数毫秒）：Time 先于读取文件取值并留 1 秒余量，
        // 刚发生的修改下次可能重复送出，但不会丢失
        long time = System.currentTimeMillis() - 1000;
        long lastTime = Long.parseLong(query.getOrDefault("lastTime", "0"));
        File dir = new File(new File(data, query.get("systemId")), query.get("version"));
        StringBuilder items = new StringBuilder(), files = new StringBuilder();
        File itemFile = new File(dir, "items.properties");
        if (itemFile.isFile() && itemFile.lastModified() > lastTime) {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(itemFile), UTF_8)) {
                properties.load(reader);
            }
            for (String name : properties.stringPropertyNames()) Entry(items, name, properties.getProperty(name));
        }
        File[] list = new File(dir, "files").listFiles();
        for (File file : list == null ? new File[0] : list) {
            if (file.lastModified() > lastTime) Entry(files, file.getName(), new String(Files.readAllBytes(file.toPath()), UTF_8));
        }
        return "{\"Time\":" + time + ",\"Items\":{" + items + "},\"Files\":{" + files + "}}";
    }

    static void Entry(StringBuilder json, String name, String value) {
        if (json.length() > 0) json.append(',');
        json.append(Json(name)).append(':').append(Json(value));
    }

    static String Json(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') json.append('\\').append(c);
            else if (c < 0x20) json.append(String.format("\\u%04x", (int) c));
            else json.append(c);
        }
        return json.append('"').toString();
    }

    /** 每个表单字段存入 fields.properties，每个文件以其文件名保存 */
    static String SendEmail(File outbox, HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 与字节一一对应，按字符串拆分不会损坏文件内容
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        File mail;
        synchronized (UspStub.class) {
            mail = new File(outbox, String.valueOf(outbox.list().length + 1));
            mail.mkdirs();
        }
        Properties fields = new Properties();
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = new String(part.substring(0, head).getBytes(ISO_8859_1), UTF_8);
            byte[] content = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
            String fileName = Attribute(headers, "filename");
            if (fileName == null) fields.setProperty(Attribute(headers, "name"), new String(content, UTF_8));
            else Files.write(new File(mail, new File(fileName).getName()).toPath(), content);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(mail, "fields.properties")), UTF_8)) {
            fields.store(writer, null);
        }
        return "{\"Result\":true}";
    }

    static String Attribute(String headers, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }
}
