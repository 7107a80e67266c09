package stub.api;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content the API stand-in answers from: catalogue.json of a catalogue folder (see ApiServer for
 * its format). File names in it are paths relative to that folder.
 */
class Catalogue {

	static class Site {
		int id;
		String title;
		/** page of the site (a file of the folder); a chapter's surl is this page with ?charpterid= */
		String page;
	}

	static class Category {
		int id;
		String title;
		String thumb;
	}

	static class Banner {
		String title;
		String thumb;
		/** comic the banner opens, or 0 */
		int comic;
		/** page the banner opens when comic is 0: a file of the folder or an http URL */
		String url;
	}

	static class Chapter {
		int id;
		String title;
		/** update time, seconds */
		long time;
		int iszm;
		List<String> pages;
		transient Comic comic;
		transient Source source;
	}

	static class Source {
		int site;
		List<Chapter> chapters;
	}

	static class Comic {
		int id;
		String title;
		String author;
		String area;
		String type;
		String intro;
		String thumb;
		List<Integer> categories;
		boolean finished;
		/** readers it is ranked for: 1 boys, 2 girls, 0 both */
		int gender;
		/** listed by /recom/editorlist */
		boolean editor;
		/** base of the hot lists and of the likes ranking, before what the server sees */
		int hot;
		int likes;
		List<Source> sources;

		/** newest chapter over all sources */
		Chapter lastChapter() {
			Chapter last = null;
			for (Source s : sources) {
				for (Chapter c : s.chapters) {
					if (last == null || c.time > last.time) {
						last = c;
					}
				}
			}
			return last;
		}

		long updateTime() {
			Chapter last = lastChapter();
			return last == null ? 0 : last.time;
		}
	}

	List<Site> sites;
	List<Category> categories;
	List<Banner> banners;
	List<Comic> comics;

	private final transient Map<Integer, Comic> comicById = new HashMap<Integer, Comic>();
	private final transient Map<Integer, Chapter> chapterById = new HashMap<Integer, Chapter>();

	static Catalogue read(File dir) throws IOException {
		Catalogue cat;
		try (Reader in = new InputStreamReader(Files.newInputStream(new File(dir, "catalogue.json").toPath()),
				StandardCharsets.UTF_8)) {
			cat = new Gson().fromJson(in, Catalogue.class);
		}
		for (Comic comic : cat.comics) {
			cat.comicById.put(comic.id, comic);
			for (Source source : comic.sources) {
				for (Chapter chapter : source.chapters) {
					chapter.comic = comic;
					chapter.source = source;
					cat.chapterById.put(chapter.id, chapter);
				}
			}
		}
		return cat;
	}

	Comic comic(int id) {
		return comicById.get(id);
	}

	Chapter chapter(int id) {
		return chapterById.get(id);
	}

	Site site(int id) {
		for (Site s : sites) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}
}
