/*
 * Builds composite building images from property-based instruction files and PNG part sheets found
 * anywhere under the working directory. main first collects the files, then loads the part sheets
 * into maps keyed by file name without its last four characters, then processes each instruction
 * file in turn. Each instruction names which parts to use and how many walls and floors to stack,
 * and generateImage lays the parts along two 2:1 diagonals, one per floor, optionally over a
 * filled roof diamond. The result is written as a PNG beside the instruction file, and every
 * problem is reported on standard output rather than stopping the run.
 */
package application;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class Main {

	/**
	 * エントリーポイント
	 */
	public static void main(String[] args) {

		int wallsSCount = 0;
		int wallsECount = 0;
		int floorsCount = 0;
		int floorHeight = 0;
		int drawRoof = 0;
		int darkWindowRatio = 0;
		Color roofColor = null;
		String EdgeSWObject = "";
		String EdgeSEObject = "";
		String EdgeNEObject = "";
		String WallSObject = "";
		String WallEObject = "";
		BufferedImage genImg = null;
		File output = null;
		BufferedImage edgeSWImg = null;
		BufferedImage edgeSEImg = null;
		BufferedImage edgeNEImg = null;
		BufferedImage wallSImg = null;
		BufferedImage wallEImg = null;

		// カレントディレクトリ
		File curDir = new File(".");

		// 処理対象の指示ファイルのリスト
		List<File> instList = new ArrayList<>();

		// 処理対象の壁ファイルのリスト
		List<File> wallSouthList = new ArrayList<>();
		List<File> wallEastList = new ArrayList<>();
		List<File> wallEdgeList = new ArrayList<>();

		// tminst、wall_s、wall_e、edge のリストアップ
		getItemList(curDir, instList, wallSouthList, wallEastList, wallEdgeList);

		System.out.println("指示ファイル : " + instList.size() + "件");
		System.out.println("パーツファイル : " + (wallSouthList.size() + wallEastList.size() + wallEdgeList.size()) + "件を取り込みました。");

		// 壁イメージ処理
		Map<String, BufferedImage> wallsSouth = new TreeMap<>();
		// Keys are file names with ".png" cut off, e.g. "red_wall_s.png" becomes "red_wall_s"; if
		// two folders hold the same name, the later put replaces the earlier image.
		getWallImage(wallSouthList, wallsSouth);
		Map<String, BufferedImage> wallsEast = new TreeMap<>();
		getWallImage(wallEastList, wallsEast);
		Map<String, BufferedImage> wallsEdge = new TreeMap<>();
		getEdgeImage(wallEdgeList, wallsEdge);

		for (File instFile : instList) {

			// 指示ファイルを読み込み
			Properties properties = new Properties();

			try (BufferedReader reader = Files.newBufferedReader(instFile.toPath())) {
				properties.load(reader);
				System.out.println("**** 処理開始 : " + instFile.getName() + " ****");
			} catch (IOException ex) {
				System.out.println("指示ファイルを読み込めませんでした。 : " + instFile.getName());
				continue;
			}

			// 各種情報を取得
			EdgeSWObject    = getStringValue("EdgeSWObject", properties, true);
			EdgeSEObject    = getStringValue("EdgeSEObject", properties, true);
			EdgeNEObject    = getStringValue("EdgeNEObject", properties, true);
			WallSObject     = getStringValue("WallSObject", properties, true);
			WallEObject     = getStringValue("WallEObject", properties, true);

			edgeSWImg = getImageByKey(EdgeSWObject, wallsEdge);
			edgeSEImg = getImageByKey(EdgeSEObject, wallsEdge);
			edgeNEImg = getImageByKey(EdgeNEObject, wallsEdge);
			wallSImg = getImageByKey(WallSObject, wallsSouth);
			wallEImg = getImageByKey(WallEObject, wallsEast);

			// A missing or non-numeric required count becomes 0, which the parameter check treats
			// as missing.
			wallsSCount     = getIntegerValue("WallsSCount", properties, true);
			wallsECount     = getIntegerValue("WallsECount", properties, true);
			floorsCount     = getIntegerValue("FloorsCount", properties, true);
			floorHeight     = getIntegerValue("FloorHeight", properties, true);
			// Optional values also fall back to 0, meaning no roof and no dark windows, so
			// RoofColor is only demanded when DrawRoof is non-zero.
			drawRoof        = getIntegerValue("DrawRoof", properties, false);
			roofColor       = getColorValue("RoofColor", properties, false);
			darkWindowRatio = getIntegerValue("DarkWindowRatio", properties, false);

			// パラメータチェック
			if (edgeSWImg == null || edgeSEImg == null || edgeNEImg == null || wallSImg == null ||
					wallEImg == null || wallsSCount == 0 || wallsECount == 0 ||
					floorsCount == 0 || floorHeight == 0 || ((drawRoof != 0) && roofColor == null)) {
				// The file is skipped without output; the next instruction file is still processed
				// because every variable is reassigned per iteration.
				System.out.println("設定プロパティが不足しています。処理できませんでした。 : " + instFile.getName());
			} else {
				// 画像処理
				genImg = generateImage(edgeSWImg, edgeSEImg, edgeNEImg, wallSImg, wallEImg, wallsSCount, wallsECount, floorsCount, floorHeight, drawRoof, roofColor, darkWindowRatio);

				// 画像ファイル出力
				output = new File(instFile.getPath().replaceAll("\\.tminst", ".png"));
				// The output path swaps ".tminst" for ".png", e.g. "b/tower.tminst" gives
				// "b/tower.png", and ImageIO.write replaces any existing file.
				try {
					ImageIO.write(genImg, "png", output);
					System.out.println("ファイルを出力しました。 : " + output.getName());
				} catch (IOException ex) {
					System.out.println("ファイルの出力に失敗しました。 : " + output.getName());
				}
			}
		}

		System.out.println("**** 処理終了 ****");
	}

	/**
	 * 画像処理
	 */
	private static BufferedImage generateImage(BufferedImage edgeSWImg, BufferedImage edgeSEImg, BufferedImage edgeNEImg,
			BufferedImage wallSImg, BufferedImage wallEImg, int wallsSCount, int wallsECount, int floorsCount,
			int floorHeight, int drawRoof, Color roofColor, int darkWindowRatio) {

		// Sheets hold several frames side by side: the SW and NE edges use a quarter of their
		// width and the SE edge and walls a half, e.g. a 64-px wall sheet gives 32-px walls, and
		// the SE sheet's half is cut from its middle below.
		int imgWidthSW = edgeSWImg.getWidth()/4;
		int imgWidthSE = edgeSEImg.getWidth()/2;
		int imgWidthNE = edgeNEImg.getWidth()/4;
		int imgWidthS = wallSImg.getWidth()/2;
		int imgWidthE = wallEImg.getWidth()/2;
		// Example: SW 16, three 32-px south walls, SE 32, two 32-px east walls, NE 16 gives 16 +
		// 96 + 32 + 64 + 16 = 224.
		int totalWidth = imgWidthSW + imgWidthS * wallsSCount + imgWidthSE + imgWidthE * wallsECount + imgWidthNE;
		// Each part's height minus its diagonal drop aligns bottoms: a 32-px wall 80 px tall gives
		// 80 - 16 + 1 = 65, and parts are drawn at maxHeight minus this value.
		int imgHeightSW = edgeSWImg.getHeight() - imgWidthSW/2 + 1;
		int imgHeightSE = edgeSEImg.getHeight() - imgWidthSE/4 + 1;
		int imgHeightNE = edgeNEImg.getHeight() - imgWidthNE/2 + 1;
		int imgHeightS = wallSImg.getHeight() - imgWidthS/2 + 1;
		int imgHeightE = wallEImg.getHeight() - imgWidthE/2 + 1;
		int maxHeight = Math.max(Math.max(Math.max(imgHeightSW, imgHeightSE), Math.max(imgHeightNE, imgHeightS)), imgHeightE);
		// Horizontal extents of the two faces, each counting half the SE corner; with the numbers
		// above south is 128 and east is 96.
		int totalWidthSouth = (imgWidthSW + imgWidthS * wallsSCount + imgWidthSE/2);
		int totalWidthEast = (imgWidthSE/2 + imgWidthE * wallsECount + imgWidthNE);
		// The longer face descends half a pixel per pixel across, so half its extent is added
		// below the tallest part and the extra floors.
		int totalHeight = maxHeight + (floorsCount - 1) * floorHeight + Math.max(totalWidthSouth, totalWidthEast)/2 - 1;

		// 屋根の処理
		int genOffsetX = 0;
		int genOffsetY = 0;
		// The roof needs half the shorter face's extent above the walls, so the canvas grows by
		// that much and every floor is pushed down by the same offset.
		if (drawRoof != 0) {
			totalHeight += Math.min(totalWidthSouth, totalWidthEast)/2;
			genOffsetY = Math.min(totalWidthSouth, totalWidthEast)/2;
		}

		// 生成画像
		BufferedImage genImg = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_ARGB);

		if (drawRoof != 0) {
			for (int x = 0; x < genImg.getWidth(); x++) {
				for (int y = 0; y < genImg.getHeight(); y++) {
					// Fills the diamond bounded by four slope-1/2 lines; with widths 224, south
					// 128 and east 96, the top row y=0 covers x from 94 to 97.
					if (x + y * 2 + 2 >= totalWidthEast && x + y * 2 + 2 < totalWidth + totalWidthSouth
							&& x - y * 2 - 2 < totalWidthEast && x - y * 2 - 2 >= totalWidthSouth - totalWidth) {
						genImg.setRGB(x, y, roofColor.getRGB());
					}
				}
			}
		}

		// 構造物を作成
		for (int f = 0; f < floorsCount; f++) {

			int cursorX = genOffsetX;
			// Floor 0 is drawn lowest and first, so upper floors painted later overlap it; when
			// the east face is longer the start shifts down so the rising east face stays inside
			// the canvas.
			int cursorY = genOffsetY + Math.max((totalWidthEast - totalWidthSouth)/2, 0) + (floorsCount - f - 1) * floorHeight;

			// A new Graphics2D per floor is released at the end of the loop body.
			Graphics2D g2d = genImg.createGraphics();

			// 西端の処理
			g2d.drawImage(edgeSWImg.getSubimage(0, 0, imgWidthSW, edgeSWImg.getHeight()), cursorX, cursorY + maxHeight - imgHeightSW, null);

			// 南面の処理
			cursorX += imgWidthSW;
			// The south face runs down-right, half a pixel down per pixel across, starting after
			// the SW edge.
			cursorY += imgWidthSW/2 ;
			for (int i = 0; i < wallsSCount; i++) {
				// darkWindowRatio is a percentage: 30 picks the right-hand dark variant about 30%
				// of the time, 100 or more always does.
				if (Math.random() * 100 <= darkWindowRatio) {
					g2d.drawImage(wallSImg.getSubimage(imgWidthS, 0, imgWidthS, wallSImg.getHeight()), cursorX, cursorY + maxHeight - imgHeightS, null);
				} else {
					g2d.drawImage(wallSImg.getSubimage(0, 0, imgWidthS, wallSImg.getHeight()), cursorX, cursorY + maxHeight - imgHeightS, null);
				}
				cursorX += imgWidthS;
				cursorY += imgWidthS/2;
			}

			// 南東の処理
			g2d.drawImage(edgeSEImg.getSubimage(imgWidthSE/2, 0, imgWidthSE, edgeSEImg.getHeight()), cursorX, cursorY + maxHeight - imgHeightSE, null);

			// 東面の処理
			cursorX += imgWidthSE;
			// The SE corner spans both faces, so the cursor climbs a quarter of its frame width
			// before the east face starts rising.
			cursorY -= imgWidthSE/4;
			for (int i = 0; i < wallsECount; i++) {
				if (Math.random() * 100 <= darkWindowRatio) {
					g2d.drawImage(wallEImg.getSubimage(imgWidthE, 0, imgWidthE, wallEImg.getHeight()), cursorX, cursorY + maxHeight - imgHeightE, null);
				} else {
					g2d.drawImage(wallEImg.getSubimage(0, 0, imgWidthE, wallEImg.getHeight()), cursorX, cursorY + maxHeight - imgHeightE, null);
				}
				cursorX += imgWidthE;
				cursorY -= imgWidthE/2;
			}

			// 北東の処理
			g2d.drawImage(edgeNEImg.getSubimage(imgWidthNE * 3, 0, imgWidthNE, edgeNEImg.getHeight()), cursorX, cursorY + maxHeight - imgHeightNE, null);
			g2d.dispose();
		}

		// 抜き色を透過に
		for (int x = 0; x < genImg.getWidth(); x++) {
			for (int y = 0; y < genImg.getHeight(); y++) {
				int iARGB = genImg.getRGB(x, y);
				if ((iARGB&0x00ffffff) == 0xE7FFFF) {
					genImg.setRGB(x, y, 0xFFFFFF);
				}
			}
		}

		return genImg;
	}

	/**
	 * 画像を取得
	 */
	private static BufferedImage getImageByKey(String name, Map<String, BufferedImage> map) {
		// Returns a new ARGB copy on each call with the key color made transparent, leaving the
		// map image unchanged; an unknown name prints a message and yields null.
		if (map.containsKey(name)) {
			BufferedImage srcImg = map.get(name);
			BufferedImage retImg = new BufferedImage(srcImg.getWidth(), srcImg.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int x = 0; x < srcImg.getWidth(); x++) {
				for (int y = 0; y < srcImg.getHeight(); y++) {
					int iARGB = srcImg.getRGB(x, y);
					if ((iARGB&0x00ffffff) == 0xE7FFFF) {
						retImg.setRGB(x, y, 0xFFFFFF);
					} else {
						retImg.setRGB(x, y, iARGB);
					}
				}
			}
			return retImg;
		}
		System.out.println("Key(" + name + ")の画像が見つかりません。");
		return null;
	}

	/**
	 * 屋根色を取得
	 */
	private static Color getColorValue(String key, Properties properties, boolean required) {
		// Expects "R,G,B" with each value 0 to 255, e.g. "120,60,30"; a wrong count returns null
		// without a message, and spaces around a value make parseInt fail.
		try {
			if (properties.containsKey(key)) {
				String[] rgb = properties.getProperty(key).split(",");
				if (rgb.length != 3) return null;
				int red   = Integer.parseInt(rgb[0]);
				int green = Integer.parseInt(rgb[1]);
				int blue  = Integer.parseInt(rgb[2]);
				if (red < 0 || red >= 256 || green < 0 || green >= 256 || blue < 0 || blue >= 256) {
					System.out.println("パラメータの設定値が不正です。 : " + key);
					return null;
				}
				return new Color(red, green, blue);
			}
		} catch (NumberFormatException e) {
			System.out.println("Key(" + key + ")が整数ではありません。");
			return null;
		}
		if (required) System.out.println("Key(" + key + ")が見つかりません。");
		return null;
	}

	/**
	 * 指定したキーから数値を取得
	 */
	private static int getIntegerValue(String key, Properties properties, boolean required) {
		// An explicit 0 and an invalid or missing value all return 0, so callers cannot tell them
		// apart.
		try {
			if (properties.containsKey(key)) return Integer.parseInt(properties.getProperty(key));
		} catch (NumberFormatException e) {
			System.out.println("Key(" + key + ")が整数ではありません。");
			return 0;
		}
		if (required) System.out.println("Key(" + key + ")が見つかりません。");
		return 0;
	}

	/**
	 * 指定したキーから文字列を取得
	 */
	private static String getStringValue(String key, Properties properties, boolean required) {
		if (properties.containsKey(key)) return properties.getProperty(key);
		if (required) System.out.println("Key(" + key + ")が見つかりません。");
		return "";
	}

	/**
	 * 角壁ファイル取り込み
	 */
	private static void getEdgeImage(List<File> wallList, Map<String, BufferedImage> walls) {
		for (File candFile : wallList) {
			// 画像読み込み
			try {
				BufferedImage candImg = ImageIO.read(candFile);
				// 読める形式でない場合は null が返るため、読み込み失敗として扱う
				if (candImg == null) throw new IOException(candFile.getName());
				int width = candImg.getWidth();
				// Width must be a multiple of 8 so the quarter frames and the quarter step of the
				// SE corner are whole pixels, e.g. 64 gives 16 and 8.
				if (width % 8 == 0) {
					walls.put(candFile.getName().substring(0, candFile.getName().length() - 4), candImg);
					System.out.println("角壁ファイルを取り込みました。 : " + candFile.getName());
				} else {
					System.out.println("角壁ファイルの定義に合致しないため、取り込めません。 : " + candFile.getName());
				}
			} catch (IOException ex) {
				System.out.println("読み込みに失敗しました。 : " + candFile.getName());
			}
		}
	}

	/**
	 * 壁ファイル取り込み
	 */
	private static void getWallImage(List<File> wallList, Map<String, BufferedImage> walls) {
		for (File candFile : wallList) {
			// 画像読み込み
			try {
				BufferedImage candImg = ImageIO.read(candFile);
				// 読める形式でない場合は null が返るため、読み込み失敗として扱う
				if (candImg == null) throw new IOException(candFile.getName());
				int width = candImg.getWidth();
				// Width must be a multiple of 4 so each half-width variant has an even width and
				// the half-width diagonal step is exact.
				if (width % 4 == 0) {
					walls.put(candFile.getName().substring(0, candFile.getName().length() - 4), candImg);
					System.out.println("壁ファイルを取り込みました。 : " + candFile.getName());
				} else {
					System.out.println("壁ファイルの定義に合致しないため、取り込めません。 : " + candFile.getName());
				}
			} catch (IOException ex) {
				System.out.println("読み込みに失敗しました。 : " + candFile.getName());
			}
		}
	}

	/**
	 * 要処理ファイルリストを取得します。
	 */
	private static void getItemList(File curDir, List<File> instList, List<File> wallSouthList, List<File> wallEastList, List<File> wallEdgeList) {
		// Walks subfolders recursively; listFiles returns null for a folder that cannot be listed.
		File[] subFiles = curDir.listFiles();
		// 一覧を取得できないフォルダは飛ばす
		if (subFiles == null) return;
		for (File subFile : subFiles) {
			if (subFile.isDirectory()) {
				getItemList(subFile, instList, wallSouthList, wallEastList, wallEdgeList);
			} else if (subFile.isFile()) {
				// Patterns are tried in order and each file goes into at most one list; the edge
				// pattern is a whole-name match like the others.
				if (subFile.getName().matches("^.+\\.tminst$")) {
					instList.add(subFile);
				} else if (subFile.getName().matches("^.+_wall_s\\.png$")) {
					wallSouthList.add(subFile);
				} else if (subFile.getName().matches("^.+_wall_e\\.png$")) {
					wallEastList.add(subFile);
				} else if (subFile.getName().matches(".+_edge\\.png$")) {
					wallEdgeList.add(subFile);
				}
			}
		}
	}

}
