package jp.co.melvovo.android.localplayer.fragment.playlist;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.util.FileUtil;

class PlaylistLoader$1 implements FilenameFilter {
	final PlaylistLoader loader;

	PlaylistLoader$1(PlaylistLoader loader) {
		this.loader = loader;
	}

	@Override
	public boolean accept(File file, String s) {
		// Extension matching ignores case, so both .index and .INDEX are listed.
		String s1 = FileUtil.getExtension(s).toUpperCase(Locale.US);
		if (s1.equals("INDEX"))
			return true;
		else
			return false;
	}
}
