/*
 * Builds JavaFX nodes for the program's icons from ikonli glyphs. Every constant holds a glyph and
 * no ring, and withRing derives a ringed copy without touching the constant, since both fields are
 * final. createNode turns those two fields into either a bare FontIcon or a StackPane with a
 * circle behind the glyph. qrCode draws a ZXing matrix pixel by pixel and falls back to
 * createNode. Icons compare by glyph and ring, so constants that share a glyph count as equal.
 */
package com.solrirel.licensing.icons;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.fontawesome5.FontAwesomeBrands;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

import com.solrirel.ui.RingColor;

/**
 * The program's icons: a glyph of an ikonli icon font, optionally drawn inside a coloured ring
 * (toolbar buttons). Each call of {@link #createNode()} makes a new node, as a node can have one
 * parent only.
 */
public final class Icon {

	/**
	 * The glyph size in pixels, the same for bare and ringed icons, so a ring never shrinks its
	 * glyph.
	 */
	private static final int SIZE = 16;
	/**
	 * The ring's diameter; the circle takes half of it, 14, as radius. That leaves about 6 pixels
	 * between a 16-pixel glyph and the 2-pixel stroke on each side.
	 */
	private static final int RING_SIZE = 28;

	// menus and toolbar
	public static final Icon ABOUT = new Icon(FontAwesomeSolid.INFO_CIRCLE);
	/**
	 * Same glyph as ABOUT and no ring, so ABOUT.equals(INFO) is true and both draw alike.
	 */
	public static final Icon INFO = new Icon(FontAwesomeSolid.INFO_CIRCLE);
	public static final Icon COMPLETED = new Icon(FontAwesomeSolid.CHECK_CIRCLE);
	public static final Icon ERROR = new Icon(FontAwesomeSolid.TIMES_CIRCLE);
	public static final Icon WARNING = new Icon(FontAwesomeSolid.EXCLAMATION_TRIANGLE);
	public static final Icon FOLDER = new Icon(FontAwesomeSolid.FOLDER);
	public static final Icon FILE = new Icon(FontAwesomeSolid.FILE);
	public static final Icon IMAGE = new Icon(FontAwesomeSolid.IMAGE);
	public static final Icon EXPORT_IMAGE = new Icon(FontAwesomeSolid.FILE_IMAGE);
	public static final Icon EXCEL = new Icon(FontAwesomeSolid.FILE_EXCEL);
	public static final Icon HTML = new Icon(FontAwesomeSolid.FILE_CODE);
	public static final Icon NEW_PROJECT = new Icon(FontAwesomeSolid.FOLDER_PLUS);
	public static final Icon PROJECT_EXPLORER = new Icon(FontAwesomeSolid.FOLDER_OPEN);
	public static final Icon EXPAND_ALL = new Icon(FontAwesomeSolid.PLUS_SQUARE);
	public static final Icon COLLAPSE_ALL = new Icon(FontAwesomeSolid.MINUS_SQUARE);
	public static final Icon EDIT_SETTINGS = new Icon(FontAwesomeSolid.COG);
	public static final Icon SETUP = new Icon(FontAwesomeSolid.SLIDERS_H);
	public static final Icon SAVE = new Icon(FontAwesomeSolid.SAVE);
	public static final Icon COPY = new Icon(FontAwesomeSolid.COPY);
	public static final Icon PASTE = new Icon(FontAwesomeSolid.PASTE);
	public static final Icon DUPLICATE = new Icon(FontAwesomeSolid.CLONE);
	public static final Icon RENAME = new Icon(FontAwesomeSolid.I_CURSOR);
	public static final Icon DELETE = new Icon(FontAwesomeSolid.TIMES);
	public static final Icon TRASH = new Icon(FontAwesomeSolid.TRASH);
	public static final Icon SELECTION = new Icon(FontAwesomeSolid.MOUSE_POINTER);
	public static final Icon SELECT_ALL = new Icon(FontAwesomeSolid.OBJECT_GROUP);
	public static final Icon EDIT = new Icon(FontAwesomeSolid.EDIT);
	public static final Icon REPORT = new Icon(FontAwesomeSolid.FILE_ALT);
	/**
	 * Shares its glyph with COPY, and the two are equal under equals.
	 */
	public static final Icon REPORTS = new Icon(FontAwesomeSolid.COPY);
	public static final Icon DATA = new Icon(FontAwesomeSolid.TABLE);
	/**
	 * Same glyph as FILTER, so the two draw identically.
	 */
	public static final Icon DEFAULT = new Icon(FontAwesomeSolid.FILTER);
	public static final Icon END = new Icon(FontAwesomeSolid.HISTORY);
	public static final Icon ARROW = new Icon(FontAwesomeSolid.ARROW_RIGHT);
	public static final Icon FILTER = new Icon(FontAwesomeSolid.FILTER);
	public static final Icon MATCH_WIDTH = new Icon(FontAwesomeSolid.ARROWS_ALT_H);
	public static final Icon SIZE_INCREASE = new Icon(FontAwesomeSolid.PLUS);
	public static final Icon SIZE_DECREASE = new Icon(FontAwesomeSolid.MINUS);
	public static final Icon DEFAULT_COLORS = new Icon(FontAwesomeSolid.PALETTE);
	public static final Icon BLACK_AND_WHITE_COLORS = new Icon(FontAwesomeSolid.ADJUST);
	public static final Icon ALIGN = new Icon(FontAwesomeSolid.ALIGN_CENTER);
	public static final Icon ALIGNMENT_TOOLS = new Icon(FontAwesomeSolid.ALIGN_JUSTIFY);
	public static final Icon SPECIAL_MARKERS = new Icon(FontAwesomeSolid.MAP_MARKER_ALT);
	public static final Icon ALIGN_TOP = new Icon(FontAwesomeSolid.ARROW_UP);
	public static final Icon ALIGN_LEFT = new Icon(FontAwesomeSolid.ARROW_LEFT);
	public static final Icon ALIGN_RIGHT = new Icon(FontAwesomeSolid.ARROW_RIGHT);
	public static final Icon ALIGN_BOTTOM = new Icon(FontAwesomeSolid.ARROW_DOWN);
	public static final Icon ITEM = new Icon(FontAwesomeSolid.FILE_ALT);
	public static final Icon POINTER = new Icon(FontAwesomeSolid.HAND_POINT_RIGHT);
	public static final Icon UPDATE_AVAILABLE = new Icon(FontAwesomeSolid.ARROW_CIRCLE_UP);

	// algorithms
	public static final Icon ALGORITHM_ICON = new Icon(FontAwesomeSolid.CALCULATOR);
	/**
	 * Same glyph as ALGORITHM_ICON.
	 */
	public static final Icon STANDARD = new Icon(FontAwesomeSolid.CALCULATOR);
	public static final Icon RESAMPLING = new Icon(FontAwesomeSolid.RANDOM);
	public static final Icon GROUPS = new Icon(FontAwesomeSolid.USERS);

	// model types
	public static final Icon ICON_PLS = new Icon(FontAwesomeSolid.PROJECT_DIAGRAM);
	public static final Icon ICON_CBSEM = new Icon(FontAwesomeSolid.SITEMAP);
	public static final Icon ICON_GSCA = new Icon(FontAwesomeSolid.SHARE_ALT);
	public static final Icon ICON_MULTIPLE_REGRESSION = new Icon(FontAwesomeSolid.CHART_LINE);
	public static final Icon ICON_PROCESS = new Icon(FontAwesomeSolid.STREAM);

	// model elements and connections
	public static final Icon LATENT_VARIABLE = new Icon(FontAwesomeSolid.CIRCLE);
	public static final Icon QUADRATIC_EFFECT = new Icon(FontAwesomeSolid.SUPERSCRIPT);
	public static final Icon GAUSSIAN_COPULA = new Icon(FontAwesomeSolid.BELL);
	public static final Icon REGRESSION_INTERCEPT = new Icon(FontAwesomeSolid.GRIP_LINES);
	public static final Icon COMMENT = new Icon(FontAwesomeSolid.STICKY_NOTE);
	public static final Icon CONNECTION = new Icon(FontAwesomeSolid.LONG_ARROW_ALT_RIGHT);
	public static final Icon CORRELATION_CONNECTION = new Icon(FontAwesomeSolid.ARROWS_ALT_H);
	public static final Icon STRAIGHT = new Icon(FontAwesomeSolid.SLASH);
	public static final Icon CURVED = new Icon(FontAwesomeSolid.REDO);
	public static final Icon CURVED_INVERTED = new Icon(FontAwesomeSolid.UNDO);
	/**
	 * Same glyph as LATENT_VARIABLE.
	 */
	public static final Icon SHAPE_CIRCLE = new Icon(FontAwesomeSolid.CIRCLE);
	public static final Icon SHAPE_RECTANGLE = new Icon(FontAwesomeSolid.SQUARE);
	public static final Icon SHAPE_HEXAGON = new Icon(FontAwesomeSolid.DICE_D6);
	public static final Icon SHAPE_OCTAGON = new Icon(FontAwesomeSolid.STOP);
	public static final Icon LINE_SOLID = new Icon(FontAwesomeSolid.MINUS);
	public static final Icon LINE_DASHED = new Icon(FontAwesomeSolid.GRIP_LINES);
	public static final Icon LINE_DOT = new Icon(FontAwesomeSolid.ELLIPSIS_H);
	public static final Icon ARROW_START = new Icon(FontAwesomeSolid.LONG_ARROW_ALT_LEFT);
	public static final Icon ARROW_END = new Icon(FontAwesomeSolid.LONG_ARROW_ALT_RIGHT);
	public static final Icon FILLED_ARROW_START = new Icon(FontAwesomeSolid.ARROW_LEFT);
	public static final Icon FILLED_ARROW_END = new Icon(FontAwesomeSolid.ARROW_RIGHT);
	public static final Icon DECORATION_NONE = new Icon(FontAwesomeSolid.MINUS);
	public static final Icon DECORATION_DIAMOND = new Icon(FontAwesomeSolid.GEM);
	public static final Icon DECORATION_SQUARE = new Icon(FontAwesomeSolid.SQUARE);
	public static final Icon COLOR_TARGET = new Icon(FontAwesomeSolid.FILL_DRIP);
	public static final Icon SORT_INDEX_ASC = new Icon(FontAwesomeSolid.SORT_NUMERIC_DOWN);
	public static final Icon SORT_INDEX_DESC = new Icon(FontAwesomeSolid.SORT_NUMERIC_UP);
	public static final Icon SORT_NAME_ASC = new Icon(FontAwesomeSolid.SORT_ALPHA_DOWN);
	public static final Icon SORT_NAME_DESC = new Icon(FontAwesomeSolid.SORT_ALPHA_UP);

	// social links
	public static final Icon FACEBOOK = new Icon(FontAwesomeBrands.FACEBOOK);
	public static final Icon LINKEDIN = new Icon(FontAwesomeBrands.LINKEDIN);
	public static final Icon YOUTUBE = new Icon(FontAwesomeBrands.YOUTUBE);

	/**
	 * The glyph that createNode draws; withRing passes it on unchanged.
	 */
	private final Ikon ikon;
	/**
	 * Null for every constant of this class; only withRing sets it. createNode uses it to choose
	 * between the bare and the ringed form.
	 */
	private final RingColor ring;

	/**
	 * The private constructors keep plain icons to the constants declared here; other code gets
	 * variants only through withRing.
	 */
	private Icon(Ikon ikon) {
		this(ikon, null);
	}

	private Icon(Ikon ikon, RingColor ring) {
		this.ikon = ikon;
		this.ring = ring;
	}

	/**
	 * The same glyph inside a ring of the given colour.
	 */
	public static Icon withRing(Icon icon, RingColor ring) {
		// Builds a new instance, so the shared constant keeps its bare form. Passing a null ring
		// gives an icon equal to the bare original.
		return new Icon(icon.ikon, ring);
	}

	public RingColor getRing() {
		return ring;
	}

	public Ikon getIkon() {
		return ikon;
	}

	/**
	 * A new node showing the icon.
	 */
	public Node createNode() {
		FontIcon glyph = new FontIcon(ikon);
		// The "icon" style class is added in both forms, so stylesheet rules for the glyph apply
		// whether or not it is ringed.
		glyph.getStyleClass().add("icon");
		if (ring == null) {
			// The bare form sets no colour, so the glyph keeps FontIcon's default or whatever a
			// stylesheet gives it.
			glyph.setIconSize(SIZE);
			return glyph;
		}
		glyph.setIconSize(SIZE);
		// Glyph and ring stroke take the same colour from the RingColor.
		glyph.setIconColor(ring.getColor());
		// The transparent fill leaves only the outline visible, so the glyph shows through inside
		// it.
		Circle circle = new Circle(RING_SIZE / 2.0, Color.TRANSPARENT);
		circle.setStroke(ring.getColor());
		circle.setStrokeWidth(2);
		// The circle comes first, so the glyph is drawn over it; StackPane centres both children.
		StackPane pane = new StackPane(circle, glyph);
		// "ring-icon" goes on the wrapper, so styles can tell the ringed pane from its inner
		// glyph.
		pane.getStyleClass().add("ring-icon");
		return pane;
	}

	@Override
	public boolean equals(Object o) {
		// Pattern-matching instanceof also rejects null. Both fields are compared by identity; the
		// ikonli packs used here are enums, so equal glyphs are the same object.
		return o instanceof Icon other && other.ikon == ikon && other.ring == ring;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal icons hash alike; Objects.hash
		// accepts the null ring.
		return Objects.hash(ikon, ring);
	}

	// model editor: text style, sizes and checks
	public static final Icon BOLD = new Icon(FontAwesomeSolid.BOLD);
	public static final Icon ITALIC = new Icon(FontAwesomeSolid.ITALIC);
	public static final Icon UNDERLINE = new Icon(FontAwesomeSolid.UNDERLINE);
	public static final Icon FONT_SIZE_INCREASE = new Icon(FontAwesomeSolid.SEARCH_PLUS);
	public static final Icon FONT_SIZE_DECREASE = new Icon(FontAwesomeSolid.SEARCH_MINUS);
	public static final Icon MATCH_HEIGHT = new Icon(FontAwesomeSolid.ARROWS_ALT_V);
	public static final Icon VALIDATE = new Icon(FontAwesomeSolid.CHECK_DOUBLE);

	// about dialog: the code that carries the web address
	public static final Icon QR = new Icon(FontAwesomeSolid.QRCODE);

	/**
	 * A node of the given size showing the QR code of the given text (dark modules on white, as
	 * scanners expect); the plain glyph if the text cannot be encoded.
	 */
	public Node qrCode(int width, int height, String text) {
		try {
			// The requested width and height go to the encoder, which lays out the code as a bit
			// matrix of about that size.
			com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text,
					com.google.zxing.BarcodeFormat.QR_CODE, width, height);
			// The image takes the matrix's own dimensions rather than width and height, so each
			// matrix cell maps to exactly one pixel.
			javafx.scene.image.WritableImage image = new javafx.scene.image.WritableImage(matrix.getWidth(),
					matrix.getHeight());
			javafx.scene.image.PixelWriter pixels = image.getPixelWriter();
			// Every pixel is set explicitly, black for a set bit and white otherwise. A 200 by 200
			// matrix means 40,000 setColor calls.
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					pixels.setColor(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			// The view shows the image at its own pixel size, since no fit size is set.
			return new javafx.scene.image.ImageView(image);
		} catch (com.google.zxing.WriterException e) {
			// Only an encoder failure lands here, and the fallback is this icon's own glyph, such
			// as the QR glyph when called on QR.
			return createNode();
		}
	}
}
