/*
 * Stand-in for the query sites that the app asks for violations (they can't be reached here).
 * A small HTTP server on 127.0.0.1: HttpHelper.serverOverride sends every request of the app to it
 * as http://127.0.0.1:PORT/HOST/PATH?QUERY. It answers from cars.txt beside this file and from the
 * request, in the format that the app's parser for that site reads. Captchas are PNG images of random
 * digits, bound to the token they were served for; lastCaptcha() tells the code of the last one.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class QueryServer implements HttpHandler {
	/** A car of the data file: its fields, then its violations (each: time, place, act, points, fine, agency, handled). */
	static class Car {
		String plate, type, engine, vin, djzsbh, owner, sfz;
		List<String[]> violations = new ArrayList<String[]>();
	}

	private final List<Car> cars = new ArrayList<Car>();
	private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	private final Random random = new Random();
	private volatile String lastCaptcha;
	private HttpServer server;

	public QueryServer(File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("CAR")) {
				Car car = new Car();
				car.plate = f[1];
				car.type = f[2];
				car.engine = f[3];
				car.vin = f[4];
				car.djzsbh = f[5];
				car.owner = f[6];
				car.sfz = f[7];
				cars.add(car);
			} else if (f[0].equals("V")) {
				find(f[1]).violations.add(java.util.Arrays.copyOfRange(f, 2, 9));
			}
		}
	}

	/** Starts on a free port of 127.0.0.1 and returns the address to give HttpHelper.serverOverride. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public String lastCaptcha() {
		return lastCaptcha;
	}

	Car find(String plate) {
		for (Car car : cars) {
			if (car.plate.equals(plate)) {
				return car;
			}
		}
		return null;
	}

	/** The car with that plate and type whose engine number and VIN end in the given tails (an empty tail is not asked). */
	Car find(String plate, String type, String engine, String vin) {
		Car car = find(plate);
		if (car == null || type != null && !car.type.equals(type)
				|| engine != null && !car.engine.endsWith(engine) || vin != null && !car.vin.endsWith(vin)) {
			return null;
		}
		return car;
	}

	/** A new captcha bound to a new token. */
	String newCaptcha() {
		String token = Long.toHexString(random.nextLong());
		String code = String.valueOf(1000 + random.nextInt(9000));
		captchas.put(token, code);
		lastCaptcha = code;
		return token;
	}

	/** Whether the answer is the code of the token's captcha; a token serves one answer. */
	boolean checkCaptcha(String token, String answer) {
		String code = token == null ? null : captchas.remove(token);
		return code != null && code.equals(answer);
	}

	static byte[] png(String code) throws IOException {
		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.BLUE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
		g.drawString(code, 8, 23);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static Map<String, String> query(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			if (path.endsWith("/pae/component/api/spam") && "getcode".equals(params.get("fun"))) {
				String token = newCaptcha();
				String img = "https://sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam?fun=getimg&code=" + token;
				reply(exchange, "text/javascript", params.get("cb") + "({\"status\":0,\"data\":{\"code\":" + json(token)
						+ ",\"img_url\":" + json(img) + "}})");
			} else if (path.endsWith("/pae/component/api/spam") && "getimg".equals(params.get("fun"))) {
				String code = captchas.get(params.get("code"));
				if (code == null) {
					reply(exchange, 404, "text/plain", "no captcha".getBytes(StandardCharsets.UTF_8));
				} else {
					reply(exchange, 200, "image/png", png(code));
				}
			} else if (path.endsWith("/traffic.pae.baidu.com/data/query")) {
				reply(exchange, "text/javascript", params.get("cb") + "(" + trafficQuery(params) + ")");
			} else {
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The JSONP traffic API: status 1 for a wrong token or code, else the car's violations (none for an unknown car). */
	String trafficQuery(Map<String, String> params) {
		if (!checkCaptcha(params.get("token"), params.get("vcode"))) {
			return "{\"status\":1,\"msg\":\"验证码错误\"}";
		}
		Car car = find(params.get("hphm"), params.get("hpzl"), emptyToNull(params.get("engine")), emptyToNull(params.get("body")));
		StringBuilder lists = new StringBuilder();
		for (String[] v : car == null ? new ArrayList<String[]>() : car.violations) {
			lists.append(lists.length() > 0 ? "," : "").append("{\"time\":").append(json(v[0])).append(",\"address\":")
					.append(json(v[1])).append(",\"violation_type\":").append(json(v[2])).append(",\"point\":").append(json(v[3]))
					.append(",\"fine\":").append(json(v[4])).append(",\"agency\":").append(json(v[5])).append(",\"handled\":")
					.append(v[6]).append("}");
		}
		return "{\"status\":0,\"data\":{\"lists\":[" + lists + "]}}";
	}

	static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	static void reply(HttpExchange exchange, String type, String body) throws IOException {
		reply(exchange, 200, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Runs the server until stopped, printing its address. */
	public static void main(String[] args) throws IOException {
		System.out.println(new QueryServer(new File(args.length > 0 ? args[0] : "stubs/standin/cars.txt")).start());
	}
}
