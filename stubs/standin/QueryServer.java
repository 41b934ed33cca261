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
	public static class Car {
		public String plate, type, engine, vin, djzsbh, owner, sfz;
		public List<String[]> violations = new ArrayList<String[]>();
	}

	private final List<Car> cars = new ArrayList<Car>();
	private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	final Random random = new Random();
	final List<Site> sites = java.util.Arrays.<Site>asList(new TrafficApi(), new SitesA(), new SitesB(), new SitesC(),
			new SitesD(), new UpdateSite());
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

	/** The cars of the data file (for a site that knows a car by part of its plate). */
	public List<Car> cars() {
		return cars;
	}

	/** The plate of the car whose number (the plate without its province) that is; local sites leave the province out. */
	public String plate(String number) {
		for (Car car : cars) {
			if (car.plate.substring(1).equals(number)) {
				return car.plate;
			}
		}
		return null;
	}

	/** The car's violations; none for no car. */
	public static List<String[]> violations(Car car) {
		return car == null ? new ArrayList<String[]>() : car.violations;
	}

	/** A violation's status, as most sites write it. */
	public static String status(String[] v) {
		return v[6].equals("1") ? "已处理" : "未处理";
	}

	public Car find(String plate) {
		for (Car car : cars) {
			if (car.plate.equals(plate)) {
				return car;
			}
		}
		return null;
	}

	/** The car with that plate and type whose engine number and VIN end in the given tails (a null or empty tail is not asked). */
	public Car find(String plate, String type, String engine, String vin) {
		Car car = find(plate);
		if (car == null || type != null && !car.type.equals(type)
				|| engine != null && !car.engine.endsWith(engine) || vin != null && !car.vin.endsWith(vin)) {
			return null;
		}
		return car;
	}

	/** A new captcha bound to the key (a session or a token); returns its code. */
	public String newCaptcha(String key) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		captchas.put(key, code);
		lastCaptcha = code;
		return code;
	}

	/** Whether the answer is the code of the key's captcha; a captcha serves one answer. */
	public boolean checkCaptcha(String key, String answer) {
		String code = key == null ? null : captchas.remove(key);
		return code != null && code.equals(answer);
	}

	/** The code of the key's captcha, or null. */
	public String captchaOf(String key) {
		return captchas.get(key);
	}

	public String newToken() {
		return Long.toHexString(random.nextLong());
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

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Call call = new Call(this, exchange);
			for (Site site : sites) {
				if (site.answer(call)) {
					return;
				}
			}
			call.reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One site that the stand-in serves: it answers the calls that are its own and returns true. */
	public interface Site {
		boolean answer(Call call) throws IOException;
	}

	/** A request to the stand-in, as the site it was meant for sees it. */
	public static class Call {
		public final QueryServer server;
		public final HttpExchange exchange;
		/** HOST[:PORT]/PATH of the real site, without the query. */
		public final String url;
		private final byte[] body;

		Call(QueryServer server, HttpExchange exchange) throws IOException {
			this.server = server;
			this.exchange = exchange;
			this.url = exchange.getRequestURI().getRawPath().substring(1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			this.body = out.toByteArray();
		}

		/** Whether the call goes to that HOST/PATH (or one that ends with it). */
		public boolean at(String hostPath) {
			return url.endsWith(hostPath);
		}

		/** The query's and the form's fields, decoded in the site's charset. */
		public Map<String, String> params(String charset) throws IOException {
			Map<String, String> params = new HashMap<String, String>();
			decode(exchange.getRequestURI().getRawQuery(), charset, params);
			decode(new String(body, "ISO-8859-1"), charset, params);
			return params;
		}

		/** The session of the cookie JSESSIONID, started (and the cookie set) when there is none. */
		public String session() {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie != null) {
				for (String pair : cookie.split(";\\s*")) {
					if (pair.startsWith("JSESSIONID=")) {
						return pair.substring(11);
					}
				}
			}
			String id = Long.toHexString(server.random.nextLong());
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
			return id;
		}

		/** A new captcha bound to the key (a session or a token), answered as a PNG image. */
		public void captcha(String key) throws IOException {
			reply(200, "image/png", png(server.newCaptcha(key)));
		}

		public void reply(String text, String charset) throws IOException {
			reply(200, "text/html; charset=" + charset, text.getBytes(charset));
		}

		public void reply(int status, String type, byte[] body) throws IOException {
			QueryServer.reply(exchange, status, type, body);
		}
	}

	static void decode(String query, String charset, Map<String, String> params) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					params.put(URLDecoder.decode(pair.substring(0, i), charset), URLDecoder.decode(pair.substring(i + 1), charset));
				}
			}
		}
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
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
