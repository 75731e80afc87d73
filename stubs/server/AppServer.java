/*
 * Answers the app's HTTP requests from local data files. reply chooses the response by path: news
 * sorts or a page of news, an almanac from the lunar library, a version row with an MD5 signature,
 * an article page, a single-colour PNG thumbnail, or the APK that the version file names. Any
 * other path gets 404. JSON replies are built by json from rows of escaped strings, and any
 * exception in reply becomes a 500 carrying the exception text. version.properties is reread on
 * every request, and the news files are reread whenever they are used.
 */
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 应用服务器的替身（app_url）：新闻分类和列表、文章页、缩略图、黄历、版本检查和更新包。
 * 数据在本目录：sorts.txt（id 标题）、news.txt（id 分类 日期 图片 标题 摘要 正文，制表符分隔）、
 * version.properties（版本行和它指向的 APK）。回复是 JSON 数组，每行一个字符串数组。
 * 启动（项目根目录）：java -cp ~/.m2/repository/cn/6tail/lunar/1.6.3/lunar-1.6.3.jar stubs/server/AppServer.java [端口]
 */
public class AppServer {
	static final int PAGE = 5;	//每页新闻条数
	static final Path DIR = Paths.get("stubs/server");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		start(port);
		System.out.println("AppServer: http://127.0.0.1:" + port + "/");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AppServer::answer);
		server.start();
		return server;
	}

	static void answer(HttpExchange ex) throws IOException {
		try {
			reply(ex);
		} catch (Exception e) {
			byte[] text = e.toString().getBytes(UTF_8);
			ex.sendResponseHeaders(500, text.length);
			ex.getResponseBody().write(text);
			ex.close();
		}
	}

	static void reply(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> p = params(ex);
		Properties version = read("version.properties");
		String type = "application/json; charset=UTF-8";
		byte[] body = null;
		if (path.equals("adhtml_oldmanphone.php"))
			body = json("getnewssort".equals(p.get("action")) ? sorts() : newslist(p));
		else if (path.equals("date.php"))
			body = json(almanac(p.get("cudate")));
		else if (path.equals("updateprogram.php"))
			body = json(versionrow(version));
		else if (path.equals("APP/apphtml.php")) {
			body = article(p.get("vid"), p.get("fontsize"));
			type = "text/html; charset=UTF-8";
		} else if (path.startsWith("uploadfile/s/")) {
			body = thumbnail(path);
			type = "image/png";
		} else if (path.equals(version.getProperty("apk"))) {
			body = Files.readAllBytes(DIR.resolve(path));
			type = "application/vnd.android.package-archive";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) ex.getResponseBody().write(body);
		ex.close();
	}

	//查询串和表单里的参数
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
		return p;
	}

	static List<String[]> lines(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve(file), UTF_8))
			if (!line.isEmpty()) rows.add(line.split("\t"));
		return rows;
	}

	static Properties read(String file) throws IOException {
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(DIR.resolve(file), UTF_8)) {
			p.load(in);
		}
		return p;
	}

	//第0行状态，之后每行 [id, 标题]
	static List<String[]> sorts() throws IOException {
		List<String[]> rows = lines("sorts.txt");
		rows.add(0, new String[]{"Y", "ok"});
		return rows;
	}

	//分类 sid（0 为全部）里 id 大于 vid（new）或小于 vid（old）的一页，还有下一页时状态行为 "ok"。
	//两种页都由新到旧
	static List<String[]> newslist(Map<String, String> p) throws IOException {
		String sid = p.getOrDefault("sid", "0");
		int vid = Integer.parseInt(p.getOrDefault("vid", "0"));
		boolean old = "old".equals(p.get("gettype"));
		List<String[]> found = new ArrayList<>();
		for (String[] n : lines("news.txt")) {
			int id = Integer.parseInt(n[0]);
			if ((sid.equals("0") || sid.equals(n[1])) && (old ? id < vid : id > vid)) found.add(n);
		}
		found.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
		List<String[]> rows = new ArrayList<>();
		rows.add(new String[]{"Y", found.size() > PAGE ? "ok" : "end"});
		List<String[]> page = new ArrayList<>(found.subList(0, Math.min(PAGE, found.size())));
		for (String[] n : page)
			rows.add(new String[]{n[0], n[4], n[2], n[1], n[3], n[5]});
		return rows;
	}

	static byte[] article(String vid, String fontsize) throws IOException {
		for (String[] n : lines("news.txt"))
			if (n[0].equals(vid))
				return ("<html><head><meta charset=\"utf-8\"></head><body style=\"font-size:" + fontsize + "px\"><h3>" + n[4]
						+ "</h3><p>" + n[2] + "</p><p>" + n[6] + "</p></body></html>").getBytes(UTF_8);
		return null;
	}

	//纯色的占位图，颜色随文件名
	static byte[] thumbnail(String name) throws IOException {
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[120 * 90];
		Arrays.fill(pixels, name.hashCode() & 0xffffff);
		image.setRGB(0, 0, 120, 90, pixels, 0, 120);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	//黄历，行序：0 农历 1 干支 2 冲煞 3 百忌 4 吉神 5 宜 6 凶煞 7 忌 8 年 9 月（两位） 10 日 11 星期 12 节气
	static List<String[]> almanac(String cudate) {
		Solar s = cudate == null || cudate.isEmpty() ? Solar.fromDate(new Date()) : Solar.fromYmd(
				Integer.parseInt(cudate.substring(0, 4)), Integer.parseInt(cudate.substring(5, 7)), Integer.parseInt(cudate.substring(8, 10)));
		Lunar l = s.getLunar();
		List<String[]> rows = new ArrayList<>();
		for (String value : new String[]{
				"农历" + l.getMonthInChinese() + "月" + l.getDayInChinese() + " " + l.getYearInGanZhi() + "年",
				l.getMonthInGanZhi() + "月 " + l.getDayInGanZhi() + "日",
				"冲" + l.getDayChongShengXiao() + "(" + l.getDayChongGan() + l.getDayChong() + ")煞" + l.getDaySha(),
				l.getPengZuGan() + " " + l.getPengZuZhi(),
				String.join(" ", l.getDayJiShen()),
				String.join(" ", l.getDayYi()),
				String.join(" ", l.getDayXiongSha()),
				String.join(" ", l.getDayJi()),
				String.valueOf(s.getYear()),
				String.format("%02d", s.getMonth()),
				String.valueOf(s.getDay()),
				"星期" + s.getWeekInChinese(),
				l.getJieQi()})
			rows.add(new String[]{value});
		return rows;
	}

	//[Y, 版本, APK 路径, 更新说明, 广告名, appid, postid, 签名, 广告间隔毫秒]；签名与 Scanversion 的算法相同
	static List<String[]> versionrow(Properties v) throws Exception {
		String ad = v.getProperty("adname"), appid = v.getProperty("appid"), postid = v.getProperty("postid");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("SALT_PREFIX_PLACEHOLDER" + ad + appid + postid + "SALT_SUFFIX_PLACEHOLDER").getBytes(UTF_8));
		List<String[]> rows = new ArrayList<>();
		rows.add(new String[]{"Y", v.getProperty("version"), v.getProperty("apk"), v.getProperty("notes"),
				ad, appid, postid, String.format("%032x", new BigInteger(1, md5)), v.getProperty("interval")});
		return rows;
	}

	static byte[] json(List<String[]> rows) {
		StringBuilder out = new StringBuilder("[");
		for (String[] row : rows) {
			out.append(out.length() > 1 ? ",[" : "[");
			for (int i = 0; i < row.length; i++)
				out.append(i > 0 ? ",\"" : "\"").append(row[i].replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")).append("\"");
			out.append("]");
		}
		return out.append("]").toString().getBytes(UTF_8);
	}
}
