// Stand-in for the current-weather service (OpenWeatherMap's /data/2.5/weather), which cannot be
// reached here. It serves the JSON fields PreviewActivity reads for the cities of a small table,
// and a 404 for any other city. Run: java stubs/WeatherServer.java [port], port 8917 by default,
// the one in the app's weather_url setting.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;

public class WeatherServer {
	// name, condition id, description, temperature in C, wind in m/s, sunrise and sunset in UTC hours
	static final Object[][] CITIES = {
			{ "London", 501, "moderate rain", 11.4, 5.7, 8.0, 16.0 },
			{ "Oslo", 601, "snow", -4.3, 3.1, 9.25, 14.25 },
			{ "Cairo", 800, "clear sky", 22.8, 2.6, 4.75, 14.9 },
			{ "Mumbai", 721, "haze", 29.6, 3.6, 1.75, 12.7 },
			{ "Seattle", 211, "thunderstorm", 7.9, 8.2, 15.9, 24.3 } };

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8917;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/data/2.5/weather", exchange -> {
			String city = "";
			String query = exchange.getRequestURI().getRawQuery();
			// Only q is read: units and appid are ignored, so temperatures are always Celsius and
			// no key is needed, while the real service answers in Kelvin unless units=metric is
			// sent and refuses requests without an appid.
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("q=")) {
					city = URLDecoder.decode(pair.substring(2), "UTF-8");
				}
			}
			int status = 404;
			String body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
			long midnight = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
			for (Object[] c : CITIES) {
				if (((String) c[0]).equalsIgnoreCase(city)) {
					status = 200;
					body = String.format(Locale.US, "{\"name\":\"%s\",\"weather\":[{\"id\":%d,\"description\":\"%s\"}],"
							+ "\"main\":{\"temp\":%.1f},\"wind\":{\"speed\":%.1f},\"sys\":{\"sunrise\":%d,\"sunset\":%d},\"cod\":200}",
							c[0], c[1], c[2], c[3], c[4], midnight + (long) ((Double) c[5] * 3600),
							midnight + (long) ((Double) c[6] * 3600));
				}
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("weather stand-in on http://127.0.0.1:" + port + "/data/2.5/weather?q=CITY");
	}
}
