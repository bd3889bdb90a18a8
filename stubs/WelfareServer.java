/*
 * Stand-in for the SDK's account server and for the SMS gateway: in memory, and it prints each SMS
 * code instead of sending it. Sign-in is not rebuilt: an unseen token gets a new account named after it.
 * Run: java stubs/WelfareServer.java [port]  (by default the port in sdk7477_base_url)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WelfareServer {
    static class Account {
        String username;
        String phone = "";
        String coinPwd;
        String checkNext;
    }

    static final Map<String, Account> accounts = new HashMap<>();
    /** The latest code sent, keyed by token, phone and type. */
    static final Map<String, String> codes = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            String strings = Files.readString(Paths.get("src/main/res/values/strings.xml"));
            Matcher matcher = Pattern.compile("sdk7477_base_url\">[^<]*:(\\d+)").matcher(strings);
            if (!matcher.find()) {
                throw new IllegalStateException("no port in sdk7477_base_url");
            }
            port = Integer.parseInt(matcher.group(1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WelfareServer::handle);
        server.start();
        System.out.println("WelfareServer listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String reply;
        try {
            reply = "{\"code\":0,\"msg\":\"ok\",\"data\":" + answer(exchange.getRequestURI().getPath(), form) + "}";
        } catch (IllegalStateException e) {
            reply = "{\"code\":1,\"msg\":" + quote(e.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String path, Map<String, String> form) {
        String token = form.getOrDefault("token", "");
        Account account = accounts.computeIfAbsent(token, t -> {
            Account created = new Account();
            created.username = t;
            return created;
        });
        String phone = form.getOrDefault("phone", "");
        switch (path) {
            case "/sms/send":
                String type = form.get("type");
                check(phone.length() == 11, "手机号格式错误！");
                if ("5".equals(type)) {
                    check(accounts.values().stream().noneMatch(a -> a != account && a.phone.equals(phone)), "该手机号已绑定其他账号！");
                } else {
                    check("3".equals(type), "未知的验证码类型！");
                    check(phone.equals(account.phone), "请输入绑定的手机号！");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(token + "|" + phone + "|" + type, code);
                System.out.println("SMS to " + form.get("area_code") + " " + phone + " (type " + type + "): " + code);
                return "{}";
            case "/user/bind_phone":
                useCode(token, phone, "5", form.get("code"));
                account.phone = phone;
                return "{}";
            case "/pay/check_user":
                check(!phone.isEmpty() && phone.equals(account.phone), "请输入绑定的手机号！");
                useCode(token, phone, "3", form.get("code"));
                account.checkNext = String.format("%016x", random.nextLong());
                return "{\"check_next\":\"" + account.checkNext + "\"}";
            case "/pay/update_coin_pwd":
                check(account.checkNext != null && account.checkNext.equals(form.get("check_next")), "验证已失效，请重新验证手机！");
                String pwd = form.getOrDefault("pwd", "");
                check(pwd.equals(form.get("re_pwd")), "两个密码不一致！");
                check(pwd.length() >= 6, "密码不能少于6位！");
                account.coinPwd = pwd;
                account.checkNext = null;
                System.out.println("Pay password of " + account.username + " stored");
                return "{}";
            case "/user/info":
                return "{\"username\":" + quote(account.username) + ",\"phone\":" + quote(account.phone) + "}";
            default:
                throw new IllegalStateException("未知的请求：" + path);
        }
    }

    /** The code must be the latest of its type sent to this phone for this caller; it is used up. */
    static void useCode(String token, String phone, String type, String code) {
        String key = token + "|" + phone + "|" + type;
        check(code != null && code.equals(codes.get(key)), "验证码错误！");
        codes.remove(key);
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
