/*
 * Runs Main as a separate java process in a temporary working folder, then checks the PNG it
 * writes beside each instruction file. Each test first draws part images with part or parts and
 * writes .tminst instruction files with inst. It then calls run, which waits for the process and
 * requires exit code 0, and finally reads the results with png or checks which files exist.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	/**
	 * KEY fills rows 0–3 and 16–19 of every part image; PLAIN, DARK and EDGE are the painted
	 * colours tested for in the output.
	 */
	static final int KEY = 0xE7FFFF;
	static final int PLAIN = 0x336699;
	static final int DARK = 0x112233;
	static final int EDGE = 0x885522;

	// 壁 16x20 (帯幅 8)、角壁 32x20 (SW・NE 帯幅 8、SE 帯幅 16)、南 2 枚、東 1 枚、2 階、階高 10
	static final String BUILDING = "EdgeSWObject=a_edge\nEdgeSEObject=a_edge\nEdgeNEObject=a_edge\n"
			+ "WallSObject=a_wall_s\nWallEObject=a_wall_e\nWallsSCount=2\nWallsECount=1\nFloorHeight=10\n";

	@TempDir
	Path dir;

	/** 抜き色の地に、4～15 行目だけ左半分と右半分を塗ったパーツ画像を書く。 */
	static void part(File file, int width, int left, int right) throws IOException {
		BufferedImage img = new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < 20; y++) {
				// For width 16, x 0–7 get left and x 8–15 get right; the 32-wide edge passes EDGE
				// for both halves, so its whole band is one colour.
				img.setRGB(x, y, y < 4 || y > 15 ? KEY : x < width / 2 ? left : right);
			}
		}
		// Needed when folder is a subfolder such as "parts"; with "." the parent is the temporary
		// folder, which already exists.
		file.getParentFile().mkdirs();
		ImageIO.write(img, "png", file);
	}

	void parts(String folder) throws IOException {
		part(dir.resolve(folder + "/a_wall_s.png").toFile(), 16, PLAIN, DARK);
		part(dir.resolve(folder + "/a_wall_e.png").toFile(), 16, PLAIN, DARK);
		part(dir.resolve(folder + "/a_edge.png").toFile(), 32, EDGE, EDGE);
	}

	void inst(String name, String text) throws IOException {
		// The text is plain ASCII, so ISO-8859-1 writes one byte per character.
		Files.write(dir.resolve(name + ".tminst"), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** 利用者と同じく、作業フォルダで Main を別プロセスとして動かす。 */
	void run() throws Exception {
		// The classpath is the directory or jar that Main was loaded from, so the child process
		// runs the same compiled classes as the test.
		String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The working directory is the temporary folder, so Main looks for its inputs there;
		// output and errors go to out.log rather than a pipe, so nothing needs to read them while
		// waiting.
		Process process = new ProcessBuilder(java, "-cp", classes, "application.Main")
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.log").toFile()).start();
		// Exit code 0 is required even when some instruction files are refused, as in the last
		// test.
		assertEquals(0, process.waitFor());
	}

	BufferedImage png(String name) throws IOException {
		return ImageIO.read(dir.resolve(name + ".png").toFile());
	}

	@Test
	void buildingIsWrittenBesideInstructionFile() throws Exception {
		parts("parts");
		inst("house", BUILDING + "FloorsCount=2\n");
		run();
		BufferedImage img = png("house");
		// 幅 8 + 8*2 + 16 + 8*1 + 8 = 56、高さ 17 + 10 + 32/2 - 1 = 42
		assertEquals(56, img.getWidth());
		assertEquals(42, img.getHeight());
		// Alpha 0 means the bottom-left corner of the picture is left transparent.
		assertEquals(0, img.getRGB(0, 41) >>> 24);
		assertEquals(0xFF000000 | PLAIN, img.getRGB(12, 12));
	}

	@Test
	void roofAndDarkWindowsAreDrawn() throws Exception {
		parts("parts");
		inst("house", BUILDING + "FloorsCount=2\nDrawRoof=1\nRoofColor=200,30,40\nDarkWindowRatio=100\n");
		run();
		BufferedImage img = png("house");
		assertEquals(42 + 24 / 2, img.getHeight());
		assertEquals(0xFFC81E28, img.getRGB(24, 8));
		assertEquals(0xFF000000 | DARK, img.getRGB(12, 24));
	}

	@Test
	void badInstructionFilesAreRefused() throws Exception {
		// The parts here sit directly in the working folder, not in the "parts" subfolder the
		// other tests use.
		parts(".");
		part(dir.resolve("narrow_wall_s.png").toFile(), 10, PLAIN, DARK);
		// 画像として読めない png は読み込み失敗として飛ばされる
		Files.write(dir.resolve("junk_edge.png"), new byte[1]);
		Files.write(dir.resolve("junk_wall_s.png"), new byte[1]);
		inst("good", BUILDING + "FloorsCount=2\n");
		// missing has no FloorsCount line; badcolor has a red value of 300, above 255; narrow adds
		// a second WallSObject line naming the 10-pixel-wide image.
		inst("missing", BUILDING);
		inst("badcolor", BUILDING + "FloorsCount=2\nDrawRoof=1\nRoofColor=300,0,0\n");
		inst("narrow", BUILDING + "FloorsCount=2\nWallSObject=narrow_wall_s\n");
		run();
		assertTrue(Files.exists(dir.resolve("good.png")));
		assertFalse(Files.exists(dir.resolve("missing.png")));
		assertFalse(Files.exists(dir.resolve("badcolor.png")));
		assertFalse(Files.exists(dir.resolve("narrow.png")));
	}
}
