package stub.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the comic reader's API server (http://&lt;host&gt;:21889/android/..., see
 * ../shared/API.md), which cannot be reached here. Content answers are computed from a catalogue
 * folder; accounts, comments, favourites and feedback are kept in memory while it runs.
 * <p>
 * Catalogue folder: catalogue.json with sites [{id, title, page}], categories [{id, title, thumb}],
 * banners [{title, thumb, comic | url}] and comics [{id, title, author, area, type, intro, thumb,
 * categories:[cateId], finished, gender (1 boys, 2 girls, 0 both), editor, hot, likes,
 * sources:[{site, chapters:[{id, title, time (s), iszm, pages:[file]}]}]}]; every other file of the
 * folder is served at its relative path (so android/about/info is /android/about/info).
 * Hot lists rank by hot + accounts that collected the comic + searches that found it; the HK hot
 * list holds the comics of area 香港; the editor list those marked editor; the likes ranking ranks by
 * likes + accounts that collected it, the search ranking by searches. URLs in answers are absolute,
 * on the Host the request came to.
 * <p>
 * Start: java -cp &lt;classes&gt;:gson.jar stub.api.ApiServer &lt;catalogue folder&gt; [port]
 */
public class ApiServer implements HttpHandler {

	public static final int PORT = 21889;

	public static class User {
		public int uid;
		public String email;
		public String password;
		public String nickname;
		public String ssid;
		public int gender;
		/** file name of the uploaded avatar, null before one is uploaded */
		public String thumb;
		byte[] thumbData;
		String thumbType;
	}

	public static class Comment {
		public long id;
		public int comicId;
		public int uid;
		/** 0 for a comment, else the comment this reply is under */
		public long rootId;
		public long parentId;
		public String content;
		public long postTime;
		public int replyNo;
	}

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern AVATAR = Pattern.compile("/android/user/avatar/(\\d+)\\.\\w+");

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final File dir;
	private final Catalogue cat;
	private final int port;
	private HttpServer http;
	private ExecutorService executor;
	private boolean log;

	private final List<User> users = new ArrayList<User>();
	private final List<Comment> comments = new ArrayList<Comment>();
	/** uid -> comic ids, newest first */
	private final Map<Integer, List<Integer>> favourites = new HashMap<Integer, List<Integer>>();
	/** appid -> comic ids a device has collected while logged out (uid 0), newest first */
	private final Map<String, List<Integer>> guestFavourites = new HashMap<String, List<Integer>>();
	/** comic id -> searches that found it */
	private final Map<Integer, Integer> searches = new HashMap<Integer, Integer>();
	private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	/** path -> request headers of the last request for that file */
	private final Map<String, Headers> fileRequests = new HashMap<String, Headers>();

	private ApiServer(File dir, int port) throws IOException {
		this.dir = dir;
		this.port = port;
		this.cat = Catalogue.read(dir);
	}

	public static ApiServer start(File catalogueDir, int port) throws IOException {
		ApiServer s = new ApiServer(catalogueDir, port);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.executor = Executors.newCachedThreadPool();
		s.http.setExecutor(s.executor);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		ApiServer s = start(new File(args[0]), port);
		s.log = true;
		System.out.println("ApiServer on 127.0.0.1:" + port + ", catalogue " + new File(args[0]).getAbsolutePath());
	}

	// ---- read-back for tests ----

	public synchronized List<User> users() {
		return new ArrayList<User>(users);
	}

	public synchronized User user(String email) {
		for (User u : users) {
			if (u.email.equals(email)) {
				return u;
			}
		}
		return null;
	}

	/** comments and replies of a comic, oldest first */
	public synchronized List<Comment> comments(int comicId) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.comicId == comicId) {
				list.add(c);
			}
		}
		return list;
	}

	/** comic ids a uid has collected, newest first */
	public synchronized List<Integer> favourites(int uid) {
		return new ArrayList<Integer>(favouriteList(uid));
	}

	/** comic ids a device (its appid) has collected while logged out, newest first */
	public synchronized List<Integer> guestFavourites(String appid) {
		return new ArrayList<Integer>(guestFavouriteList(appid));
	}

	/** request headers of the last request for a file of the folder (e.g. a page image), or null */
	public synchronized Headers fileRequest(String path) {
		return fileRequests.get(path);
	}

	/** posts to /android/feedback/&lt;call&gt; (charpter_excetion, image_excetion, sdlog), oldest first */
	public synchronized List<Map<String, String>> feedback(String call) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> post : feedback) {
			if (call.equals(post.get("call"))) {
				list.add(post);
			}
		}
		return list;
	}

	// ---- HTTP ----

	/** one request: its parameters (query, form or multipart) and uploaded files */
	private static class Request {
		String path;
		String host;
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> fileTypes = new HashMap<String, String>();

		String str(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		int num(String name, int def) {
			try {
				return Integer.parseInt(str(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		long lng(String name) {
			try {
				return Long.parseLong(str(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 500;
		try {
			Request r = read(ex);
			Object answer;
			synchronized (this) {
				answer = api(r);
			}
			if (answer != null) {
				code = 200;
				send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
			} else {
				code = serveFile(ex, r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			if (log) {
				System.out.println(code + " " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
						+ ex.getRequestURI());
			}
			ex.close();
		}
	}

	private Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.path = ex.getRequestURI().getPath();
		r.host = ex.getRequestHeaders().getFirst("Host");
		if (r.host == null) {
			r.host = "127.0.0.1:" + port;
		}
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		}
		return r;
	}

	private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request r) {
		// latin-1 keeps one char per byte, so indexes into the text are indexes into the body
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int at = text.indexOf(delimiter);
		while (at >= 0) {
			int headStart = at + delimiter.length() + 2;
			int headEnd = text.indexOf("\r\n\r\n", headStart);
			int next = text.indexOf("\r\n" + delimiter, headStart);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = text.substring(headStart, headEnd);
			byte[] content = new byte[next - headEnd - 4];
			System.arraycopy(body, headEnd + 4, content, 0, content.length);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (head.contains("filename=")) {
					r.files.put(name.group(1), content);
					Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n;]+)").matcher(head);
					r.fileTypes.put(name.group(1), type.find() ? type.group(1).trim() : "application/octet-stream");
				} else {
					r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next + 2;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** the avatars and the files of the catalogue folder */
	private int serveFile(HttpExchange ex, Request r) throws IOException {
		synchronized (this) {
			fileRequests.put(r.path, ex.getRequestHeaders());
		}
		byte[] data = null;
		String type = null;
		Matcher avatar = AVATAR.matcher(r.path);
		if (avatar.matches()) {
			User u;
			synchronized (this) {
				u = userById(Integer.parseInt(avatar.group(1)));
			}
			if (u != null && u.thumbData != null && r.path.endsWith("/" + u.thumb)) {
				data = u.thumbData;
				type = u.thumbType;
			}
		} else {
			File f = new File(dir, r.path);
			if (f.isFile()) {
				data = Files.readAllBytes(f.toPath());
				type = contentType(f.getName());
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return 404;
		}
		send(ex, 200, type, data);
		return 200;
	}

	private static String contentType(String name) {
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		switch (ext) {
			case "png":
				return "image/png";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "gif":
				return "image/gif";
			case "json":
				return "application/json; charset=utf-8";
			case "css":
				return "text/css";
			case "js":
				return "application/javascript";
			default:
				return "text/html; charset=utf-8";
		}
	}

	// ---- the calls ----

	/** the answer of an API call, or null when the path is no call */
	private Object api(Request r) {
		switch (r.path) {
			case "/android/recom/hotlist":
				return page(byHot(cat.comics), r);
			case "/android/recom/hothklist": {
				List<Catalogue.Comic> hk = new ArrayList<Catalogue.Comic>();
				for (Catalogue.Comic c : cat.comics) {
					if ("香港".equals(c.area)) {
						hk.add(c);
					}
				}
				return page(byHot(hk), r);
			}
			case "/android/recom/editorlist": {
				List<Catalogue.Comic> picks = new ArrayList<Catalogue.Comic>();
				for (Catalogue.Comic c : cat.comics) {
					if (c.editor) {
						picks.add(c);
					}
				}
				return page(picks, r);
			}
			case "/android/recom/editorrecomlist":
				return editorRecomList(r);
			case "/android/search/ranking":
				return ranking(r);
			case "/android/search/recentupdate":
				return page(byUpdate(cat.comics), r);
			case "/android/search/category":
				return categories(r);
			case "/android/search/query":
				return query(r);
			case "/android/search/authorlist": {
				Catalogue.Comic comic = cat.comic(r.num("comicid", 0));
				if (comic == null) {
					return status(1001);
				}
				List<Catalogue.Comic> same = new ArrayList<Catalogue.Comic>();
				for (Catalogue.Comic c : cat.comics) {
					if (c.author.equals(comic.author)) {
						same.add(c);
					}
				}
				return page(byUpdate(same), r);
			}
			case "/android/search/categorylist":
				return categoryList(r);
			case "/android/comic/info":
				return comicInfo(r);
			case "/android/comic/charpterlist":
				return chapterList(r);
			case "/android/comic/charpterinfo":
				return chapterInfo(r);
			case "/android/comic/sitelist": {
				List<Object> list = new ArrayList<Object>();
				for (Catalogue.Site s : cat.sites) {
					list.add(map("id", s.id, "title", s.title));
				}
				return ok(list);
			}
			case "/android/comic/lastchapter":
				return lastChapters(r);
			case "/android/user/checkUser":
				if (r.str("email").trim().isEmpty()) {
					return status(1001);
				}
				return ok(userByEmail(r.str("email").trim()) != null ? 2 : 1);
			case "/android/user/register":
				return register(r);
			case "/android/user/userlogin": {
				User u = userByEmail(r.str("email").trim());
				if (u == null) {
					return status(1001);
				}
				if (!u.password.equals(r.str("password"))) {
					return status(1005);
				}
				return ok(userData(u, r, true));
			}
			case "/android/user/getUserInfo": {
				User u = userById(r.num("uid", 0));
				return u == null ? status(1007) : ok(userData(u, r, false));
			}
			case "/android/user/updateUserInfo":
				return updateUser(r);
			case "/android/comment/getCommentList":
				return commentList(r);
			case "/android/comment/addComment":
				return addComment(r);
			case "/android/collect/syncCollectList":
				return syncCollect(r);
			case "/android/feedback/charpter_excetion":
			case "/android/feedback/image_excetion":
			case "/android/feedback/sdlog": {
				Map<String, String> post = new LinkedHashMap<String, String>(r.params);
				post.put("call", r.path.substring(r.path.lastIndexOf('/') + 1));
				feedback.add(post);
				if (log) {
					System.out.println("feedback " + post);
				}
				return status(0);
			}
			default:
				return null;
		}
	}

	private Object editorRecomList(Request r) {
		List<Object> list = new ArrayList<Object>();
		int size = r.num("pagesize", cat.banners.size());
		for (Catalogue.Banner b : cat.banners) {
			if (list.size() >= size) {
				break;
			}
			boolean isComic = b.comic > 0;
			list.add(map("title", b.title, "thumb", url(r, b.thumb), "recom_type", isComic ? 0 : 1,
					"recom_return", isComic ? String.valueOf(b.comic) : url(r, b.url)));
		}
		return ok(list);
	}

	private Object ranking(Request r) {
		final int gender = r.num("gender", 1);
		List<Catalogue.Comic> readers = new ArrayList<Catalogue.Comic>();
		for (Catalogue.Comic c : cat.comics) {
			if (c.gender == 0 || c.gender == gender) {
				readers.add(c);
			}
		}
		List<Catalogue.Comic> likes = byHot(readers);
		Collections.sort(likes, new Comparator<Catalogue.Comic>() {
			public int compare(Catalogue.Comic a, Catalogue.Comic b) {
				return Integer.compare(likes(b), likes(a));
			}
		});
		List<Catalogue.Comic> searched = byHot(readers);
		Collections.sort(searched, new Comparator<Catalogue.Comic>() {
			public int compare(Catalogue.Comic a, Catalogue.Comic b) {
				return Integer.compare(count(searches, b.id), count(searches, a.id));
			}
		});
		return ok(map("likes", items(likes.subList(0, Math.min(10, likes.size())), r),
				"search", items(searched.subList(0, Math.min(10, searched.size())), r)));
	}

	private Object categories(Request r) {
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Category c : cat.categories) {
			list.add(map("cateId", c.id, "title", c.title, "thumb", url(r, c.thumb)));
		}
		return ok(list);
	}

	private Object query(Request r) {
		String keyword = r.str("keyword").trim().toLowerCase();
		List<Catalogue.Comic> found = new ArrayList<Catalogue.Comic>();
		if (!keyword.isEmpty()) {
			for (Catalogue.Comic c : cat.comics) {
				if (c.title.toLowerCase().contains(keyword)) {
					found.add(c);
				}
			}
		}
		// a search counts once, on its first page
		if (r.num("page", 1) <= 1) {
			for (Catalogue.Comic c : found) {
				searches.put(c.id, count(searches, c.id) + 1);
			}
		}
		return page(byHot(found), r);
	}

	private Object categoryList(Request r) {
		int cateId = r.num("cateId", 0);
		List<Catalogue.Comic> list = new ArrayList<Catalogue.Comic>();
		for (Catalogue.Comic c : cat.comics) {
			if (c.categories.contains(cateId) && (r.num("finished", 0) != 1 || c.finished)) {
				list.add(c);
			}
		}
		return page(r.num("time", 0) == 1 ? byUpdate(list) : byHot(list), r);
	}

	private Object comicInfo(Request r) {
		Catalogue.Comic c = cat.comic(r.num("comicid", 0));
		if (c == null) {
			return status(1001);
		}
		List<Object> sources = new ArrayList<Object>();
		for (Catalogue.Source s : c.sources) {
			Catalogue.Chapter last = null;
			for (Catalogue.Chapter ch : s.chapters) {
				if (last == null || ch.time > last.time) {
					last = ch;
				}
			}
			Catalogue.Site site = cat.site(s.site);
			sources.add(map("id", s.site, "title", site == null ? "" : site.title,
					"lastCharpterId", last == null ? 0 : last.id, "lastCharpterTitle", last == null ? "" : last.title,
					"lastCharpterUpdateTime", last == null ? 0 : last.time));
		}
		int tucaos = 0;
		for (Comment m : comments) {
			if (m.comicId == c.id && m.rootId == 0) {
				tucaos++;
			}
		}
		return ok(map("comicId", c.id, "title", c.title, "thumb", url(r, c.thumb), "authorName", c.author,
				"areaName", c.area, "comicType", c.type, "intro", c.intro, "tucaos", tucaos, "comicSrc", sources));
	}

	private Object chapterList(Request r) {
		Catalogue.Comic c = cat.comic(r.num("comicid", 0));
		if (c == null) {
			return status(1001);
		}
		int srcId = r.num("comicsrcid", 0);
		Catalogue.Source source = srcId == 0 && !c.sources.isEmpty() ? c.sources.get(0) : null;
		for (Catalogue.Source s : c.sources) {
			if (s.site == srcId) {
				source = s;
			}
		}
		if (source == null) {
			return status(1001);
		}
		List<Catalogue.Chapter> chapters = new ArrayList<Catalogue.Chapter>(source.chapters);
		Collections.sort(chapters, new Comparator<Catalogue.Chapter>() {
			public int compare(Catalogue.Chapter a, Catalogue.Chapter b) {
				return a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.id, a.id);
			}
		});
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Chapter ch : chapters) {
			long bytes = 0;
			for (String page : ch.pages) {
				bytes += new File(dir, page).length();
			}
			list.add(map("id", ch.id, "title", ch.title, "sid", source.site, "counts", ch.pages.size(),
					"size", bytes / (1024f * 1024f), "iszm", ch.iszm, "surl", surl(r, ch)));
		}
		return ok(list);
	}

	private Object chapterInfo(Request r) {
		Catalogue.Chapter ch = cat.chapter(r.num("charpterid", 0));
		if (ch == null) {
			return status(1001);
		}
		List<String> addrs = new ArrayList<String>();
		for (String page : ch.pages) {
			addrs.add(url(r, page));
		}
		return ok(map("charpterId", ch.id, "title", ch.title, "counts", ch.pages.size(), "sid", ch.source.site,
				"addrs", addrs, "iszm", ch.iszm, "surl", surl(r, ch)));
	}

	private Object lastChapters(Request r) {
		List<Object> list = new ArrayList<Object>();
		JsonElement reqs = JsonParser.parseString(r.str("reqs").isEmpty() ? "[]" : r.str("reqs"));
		for (JsonElement req : reqs.getAsJsonArray()) {
			Catalogue.Comic c = cat.comic(req.getAsJsonObject().get("comicId").getAsInt());
			Catalogue.Chapter last = c == null ? null : c.lastChapter();
			if (last != null) {
				list.add(map("comicId", c.id, "comicSrcId", last.source.site, "title", last.title,
						"charpterId", last.id, "updateTime", last.time));
			}
		}
		return ok(list);
	}

	private Object register(Request r) {
		String email = r.str("email").trim();
		if (!EMAIL.matcher(email).matches()) {
			return status(1002);
		}
		if (r.str("password").length() < 6) {
			return status(1004);
		}
		if (userByEmail(email) != null) {
			return status(1009);
		}
		User u = new User();
		u.uid = users.size() + 1;
		u.email = email;
		u.password = r.str("password");
		u.nickname = r.str("nickname").isEmpty() ? email.substring(0, email.indexOf('@')) : r.str("nickname");
		u.ssid = UUID.randomUUID().toString().replace("-", "");
		users.add(u);
		return ok(userData(u, r, true));
	}

	private Object updateUser(Request r) {
		User u = userById(r.num("uid", 0));
		if (u == null) {
			return status(1007);
		}
		if (!u.ssid.equals(r.str("ssid"))) {
			return status(1008);
		}
		if (r.files.containsKey("user_thumb")) {
			byte[] data = r.files.get("user_thumb");
			if (data.length == 0) {
				return status(1000);
			}
			u.thumbData = data;
			u.thumbType = r.fileTypes.get("user_thumb");
			u.thumb = u.uid + (u.thumbType.contains("png") ? ".png" : ".jpg");
		} else if (r.params.containsKey("nickname")) {
			if (r.str("nickname").trim().isEmpty()) {
				return status(1000);
			}
			u.nickname = r.str("nickname").trim();
		} else if (r.params.containsKey("newpassword")) {
			if (r.str("password").isEmpty() || r.str("newpassword").isEmpty()) {
				return status(1000);
			}
			if (r.str("newpassword").length() < 6) {
				return status(1004);
			}
			if (!u.password.equals(r.str("password"))) {
				return status(1005);
			}
			u.password = r.str("newpassword");
		} else {
			return status(1000);
		}
		return status(0);
	}

	private Object commentList(Request r) {
		int comicId = r.num("comicid", 0);
		long rootId = r.lng("root_id");
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.comicId == comicId && c.rootId == rootId) {
				list.add(0, c);
			}
		}
		int page = Math.max(1, r.num("page", 1));
		int size = Math.max(1, r.num("pagesize", 30));
		List<Object> items = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
			Comment c = list.get(i);
			User u = userById(c.uid);
			items.add(map("id", c.id, "nickname", u.nickname, "user_thumb", thumbUrl(r, u), "content", c.content,
					"post_time", c.postTime, "reply_no", c.replyNo));
		}
		return ok(map("total", list.size(), "page", page, "list", items));
	}

	private Object addComment(Request r) {
		int uid = r.num("uid", 0);
		if (uid <= 0) {
			return status(1010);
		}
		User u = userById(uid);
		if (u == null) {
			return status(1007);
		}
		if (!u.ssid.equals(r.str("ssid"))) {
			return status(1010);
		}
		String content = r.str("content").trim();
		long parentId = r.lng("parent_id");
		Comment parent = null;
		for (Comment c : comments) {
			if (c.id == parentId) {
				parent = c;
			}
		}
		if (content.isEmpty() || (parentId != 0 && parent == null)) {
			return status(1000);
		}
		Comment c = new Comment();
		c.id = comments.size() + 1;
		c.comicId = r.num("comicid", 0);
		c.uid = uid;
		c.parentId = parentId;
		c.content = content;
		c.postTime = System.currentTimeMillis() / 1000;
		if (parent != null) {
			c.rootId = parent.rootId == 0 ? parent.id : parent.rootId;
			for (Comment root : comments) {
				if (root.id == c.rootId) {
					root.replyNo++;
				}
			}
		}
		comments.add(c);
		return status(0);
	}

	private Object syncCollect(Request r) {
		List<Integer> list = r.num("uid", 0) > 0 ? favouriteList(r.num("uid", 0)) : guestFavouriteList(r.str("appid"));
		if (!r.str("delcomics").isEmpty()) {
			for (int id : gson.fromJson(r.str("delcomics"), int[].class)) {
				list.remove(Integer.valueOf(id));
			}
		}
		if (!r.str("addcomics").isEmpty()) {
			for (int id : gson.fromJson(r.str("addcomics"), int[].class)) {
				if (cat.comic(id) != null && !list.contains(id)) {
					list.add(0, id);
				}
			}
		}
		int page = Math.max(1, r.num("page", 1));
		int size = Math.max(1, r.num("pagesize", 30));
		List<Object> items = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
			Catalogue.Comic c = cat.comic(list.get(i));
			items.add(map("comicId", c.id, "comicTitle", c.title, "thumb", url(r, c.thumb), "updatetime", c.updateTime()));
		}
		return ok(items);
	}

	// ---- helpers ----

	private List<Integer> favouriteList(int uid) {
		List<Integer> list = favourites.get(uid);
		if (list == null) {
			list = new ArrayList<Integer>();
			favourites.put(uid, list);
		}
		return list;
	}

	/** a logged-out device's favourites, kept by its appid */
	private List<Integer> guestFavouriteList(String appid) {
		List<Integer> list = guestFavourites.get(appid);
		if (list == null) {
			list = new ArrayList<Integer>();
			guestFavourites.put(appid, list);
		}
		return list;
	}

	/** how many accounts have collected a comic */
	private int collected(int comicId) {
		int n = 0;
		for (List<Integer> list : favourites.values()) {
			if (list.contains(comicId)) {
				n++;
			}
		}
		return n;
	}

	private int hot(Catalogue.Comic c) {
		return c.hot + collected(c.id) + count(searches, c.id);
	}

	private int likes(Catalogue.Comic c) {
		return c.likes + collected(c.id);
	}

	private static int count(Map<Integer, Integer> counts, int id) {
		Integer n = counts.get(id);
		return n == null ? 0 : n;
	}

	private List<Catalogue.Comic> byHot(List<Catalogue.Comic> comics) {
		List<Catalogue.Comic> list = new ArrayList<Catalogue.Comic>(comics);
		Collections.sort(list, new Comparator<Catalogue.Comic>() {
			public int compare(Catalogue.Comic a, Catalogue.Comic b) {
				int d = Integer.compare(hot(b), hot(a));
				return d != 0 ? d : Integer.compare(a.id, b.id);
			}
		});
		return list;
	}

	private static List<Catalogue.Comic> byUpdate(List<Catalogue.Comic> comics) {
		List<Catalogue.Comic> list = new ArrayList<Catalogue.Comic>(comics);
		Collections.sort(list, new Comparator<Catalogue.Comic>() {
			public int compare(Catalogue.Comic a, Catalogue.Comic b) {
				int d = Long.compare(b.updateTime(), a.updateTime());
				return d != 0 ? d : Integer.compare(a.id, b.id);
			}
		});
		return list;
	}

	/** one page (page 1-based, pagesize) of a comic list */
	private Object page(List<Catalogue.Comic> comics, Request r) {
		int page = Math.max(1, r.num("page", 1));
		int size = Math.max(1, r.num("pagesize", 30));
		int from = Math.min(comics.size(), (page - 1) * size);
		return ok(items(comics.subList(from, Math.min(comics.size(), from + size)), r));
	}

	private List<Object> items(List<Catalogue.Comic> comics, Request r) {
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Comic c : comics) {
			Catalogue.Chapter last = c.lastChapter();
			list.add(map("comicId", c.id, "title", c.title, "thumb", url(r, c.thumb), "comicType", c.type,
					"authorName", c.author, "lastCharpter", map("title", last == null ? "" : last.title)));
		}
		return list;
	}

	private User userByEmail(String email) {
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private User userById(int uid) {
		for (User u : users) {
			if (u.uid == uid) {
				return u;
			}
		}
		return null;
	}

	private Object userData(User u, Request r, boolean withSsid) {
		Map<String, Object> data = map("uid", u.uid, "nickname", u.nickname, "user_thumb", thumbUrl(r, u), "gender", u.gender);
		if (withSsid) {
			data.put("ssid", u.ssid);
		}
		return data;
	}

	private String thumbUrl(Request r, User u) {
		return u.thumb == null ? "" : url(r, "android/user/avatar/" + u.thumb);
	}

	/** a chapter's page on its source site */
	private String surl(Request r, Catalogue.Chapter ch) {
		Catalogue.Site site = cat.site(ch.source.site);
		return site == null || site.page == null ? "" : url(r, site.page) + "?charpterid=" + ch.id;
	}

	/** absolute URL of a file of the catalogue folder, on the host the request came to */
	private static String url(Request r, String file) {
		if (file == null || file.startsWith("http://") || file.startsWith("https://")) {
			return file;
		}
		return "http://" + r.host + "/" + (file.startsWith("/") ? file.substring(1) : file);
	}

	private static Map<String, Object> ok(Object data) {
		return map("status", 0, "data", data);
	}

	private static Map<String, Object> status(int code) {
		return map("status", code);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}
}
