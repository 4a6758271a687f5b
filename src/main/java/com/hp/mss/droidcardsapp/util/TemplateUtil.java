package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGElementLookup;
import com.caverock.androidsvg.SVGParseException;
import com.hp.mss.droidcardsapp.model.TemplateMetadata;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that recolour, render and read metadata from card template SVGs stored under
 * "svg/<name>.svg" in the app assets. It extends SVG only because androidsvg 1.2.1 keeps the
 * element classes used below (SvgElementBase, Colour, Group, Text, TextSequence) protected.
 */
public class TemplateUtil extends SVG {
    private static final String TAG = "TemplateUtil";

    public static final String DEFAULT_FONT = "LobsterTwo-Regular.ttf";
    public static final String ID_APPLY_COLOR_0 = "applyColor0";
    public static final String ID_APPLY_COLOR_PATTERN = "applyColor%d";

    public static final String TAG_TEXT = "text";

    public static final String ID_TEXT_BOX = "textBox";
    public static final String ID_PIC_BOX = "picBox";

    public static final String ATTR_FONT_FAMILY = "font-family";
    public static final String ATTR_FONT_SIZE = "font-size";
    public static final String ATTR_MAX_FONT_SIZE = "zilch:MaxFontSize";

    public static final int TEMPLATE_VIEW_DPI = 160;
    public static final int TEMPLATE_DESIGN_DPI = 72;

    /**
     * Logs and changes nothing if the id is missing. Otherwise it replaces the element's base fill
     * with a solid colour.
     */
    public static void setElementColor(SVG svg, String id, int color) {
        SVG.SvgElementBase element = (SVG.SvgElementBase) SVGElementLookup.getElementById(svg, id);
        if (element == null) {
            Log.e(TAG, "Element '" + id + "' Not Found!!");
        } else {
            element.baseStyle.fill = new SVG.Colour(color);
        }
    }

    /**
     * Assumes that the 'ids' are formatted as 'outerName'0, 'outerName'1, etc...
     * and that all elements will be sequentially numbered
     *
     * @param svg       SVG Document Object
     * @param outerName Format pattern of the element name. ex. 'applyColor%d' for name='applyColor0'
     * @param color     New color to be applied.
     */
    public static void setElementsColor(SVG svg, String outerName, int color) {
        // Stops at the first index with no element. If applyColor0 and applyColor2 exist but
        // applyColor1 does not, only applyColor0 is recoloured. The pattern must contain a %d.
        int index = 0;
        while (true) {
            String name = String.format(outerName, index);

            SVG.SvgElementBase element = (SVG.SvgElementBase) SVGElementLookup.getElementById(svg, name);
            if (element == null) {
                return;
            } else {
                element.baseStyle.fill = new SVG.Colour(color);
            }
            index++;
        }
    }

    /**
     * Returns 0 both when the element is missing and when its fill is not a solid colour, such as
     * a gradient or no fill. Callers cannot tell these cases apart from a real colour value of 0.
     */
    public static int getElementColor(SVG svg, String id) {
        SVG.SvgElementBase element = (SVG.SvgElementBase) SVGElementLookup.getElementById(svg, id);
        if (element == null) {
            Log.e(TAG, "Element '" + id + "' Not Found!!");
            return 0;
        } else if (element.baseStyle.fill instanceof SVG.Colour) {
            return ((SVG.Colour) element.baseStyle.fill).colour;
        } else {
            return 0;
        }
    }

    public static SVG loadAndFixSVG(Context context, String templateName)
            throws SVGParseException, IOException {
        SVG template = SVG.getFromAsset(context.getAssets(), "svg/" + templateName + ".svg");

        // Only text elements inside the group with id "text" are affected. The first text run of
        // each is emptied so the rendered template shows no placeholder text. parseSVGMetadata
        // still reads that text, because it parses the asset file again separately.
        List<SVG.Text> textList = (List<SVG.Text>) (List) SVGElementLookup.getElementsByTagName(template,
                (SVG.Group) SVGElementLookup.getElementById(template, TAG_TEXT), SVG.Text.class);
        for (SVG.Text text : textList) {
            try {
                SVG.TextSequence textSequence = (SVG.TextSequence) text.getChildren().get(0);
                textSequence.text = "";
            } catch (ClassCastException e) {
                // First child is not a text sequence; leave it as is
            }
        }

        return template;
    }

    /**
     * Renders SVG to provided Bitmap, scaled to the bitmap's size.
     *
     * @param svg    SVG Object
     * @param bitmap Destination Bitmap
     */
    public static void renderSVG(SVG svg, Bitmap bitmap) {
        float svgWidth = svg.getDocumentWidth();
        float svgHeight = svg.getDocumentHeight();
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        Canvas bitmapCanvas = new Canvas(bitmap);

        // Document has no usable width
        if (svgWidth == -1.0F) {
            bitmapCanvas.drawColor(Color.RED);
            return;
        } else {
            // Redraw the Canvas each time
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Width and height are scaled independently, so a bitmap with a different aspect ratio
            // stretches the drawing.
            bitmapCanvas.scale(bmWidth / svgWidth, bmHeight / svgHeight);
            svg.renderToCanvas(bitmapCanvas);
        }
    }

    /**
     * Force a render of the SVG send it to a new Bitmap with provided DPI.
     */
    public static Bitmap renderSvgWithDpi(SVG svg, Bitmap srcBitmap, int dpi) {
        float svgWidth = svg.getDocumentWidth();
        float svgHeight = svg.getDocumentHeight();

        // Document has no usable width
        if (svgWidth == -1.0F) {
            if (srcBitmap == null) {
                return null;
            }
            Canvas bitmapCanvas = new Canvas(srcBitmap);
            bitmapCanvas.drawColor(Color.RED);
            return srcBitmap;
        }

        // Scale from the design DPI to the requested DPI.
        int drawWidth = (int) Math.ceil((svgWidth / TEMPLATE_DESIGN_DPI) * dpi);
        int drawHeight = (int) Math.ceil((svgHeight / TEMPLATE_DESIGN_DPI) * dpi);

        Bitmap bitmap;
        // A source bitmap of the wrong size is recycled. Callers must use the returned bitmap and
        // must not touch the one they passed in.
        if (srcBitmap == null || srcBitmap.getWidth() != drawWidth || srcBitmap.getHeight() != drawHeight) {
            // Release previous bitmap.
            if (srcBitmap != null) {
                srcBitmap.recycle();
            }

            bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = srcBitmap;
        }

        Canvas bitmapCanvas = new Canvas(bitmap);

        // Redraw the Canvas each time
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Calculate template scale to new bitmap size
        bitmapCanvas.scale(drawWidth / svgWidth, drawHeight / svgHeight);

        // Render SVG
        svg.renderToCanvas(bitmapCanvas);

        return bitmap;
    }

    /**
     * Renders SVG to provided Canvas
     */
    public static void renderSVG(SVG svg, Canvas canvas, int width, int height) {
        float svgWidth = svg.getDocumentWidth();
        float svgHeight = svg.getDocumentHeight();

        // Document has no usable width
        if (svgWidth == -1.0F) {
            canvas.drawColor(Color.RED);
            return;
        }

        // Save the Canvas restore point to undo the scale
        // Restore to allow same Canvas to be re-used
        canvas.save(Canvas.ALL_SAVE_FLAG);

        // Scale the canvas so the SVG size matches the ViewSize
        canvas.scale(width / svgWidth, height / svgHeight);

        // Render SVG
        svg.renderToCanvas(canvas);

        // Scale canvas back
        canvas.restore();
    }

    /**
     * Parse SVG for Metadata
     * Assumes unique 'tagName's are used in the Template
     *
     * @param context      classContext
     * @param templateName Name of template to load. (WITHOUT .svg)
     */
    public static TemplateMetadata parseSVGMetadata(Context context, String templateName) {
        // Any exception, including a missing required tag or an unparsable number, is caught and
        // printed. The metadata is then returned with only the fields filled before the failure.
        TemplateMetadata templateMetadata = new TemplateMetadata();

        JSONObject fontTable = JSONParser.getFontTable(context);

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                                                            .newDocumentBuilder();
            Document doc = builder.parse(context.getAssets()
                                                .open("svg/" + templateName + ".svg"));

            TemplateMetadata.Sentiment sentiment = new TemplateMetadata.Sentiment();
            templateMetadata.sentiment = sentiment;

            templateMetadata.picBox = getBounds((Element) doc.getElementById(ID_PIC_BOX));
            sentiment.textBox = getBounds((Element) doc.getElementById(ID_TEXT_BOX));

            // Add text tags contents to message
            NodeList textNodes = doc.getElementsByTagName(TAG_TEXT);
            int numTexts = textNodes.getLength();
            // Text elements are joined in document order with newlines between them and no
            // trailing newline.
            for (int i = 0; i < numTexts - 1; i++) {
                sentiment.text += textNodes.item(i)
                                                .getTextContent() + "\n";
            }
            sentiment.text += textNodes.item(numTexts - 1)
                                            .getTextContent();

            NamedNodeMap attributes = textNodes.item(0)
                                               .getAttributes();

            // The font family has its surrounding quotes removed and is used as a key in the font
            // table. A missing key falls back to DEFAULT_FONT.
            String fontName = getString(attributes, ATTR_FONT_FAMILY);
            if (templateMetadata.sentiment.fontFileName == null) {
                try {
                    templateMetadata.sentiment.fontFileName = fontTable.getString(fontName);
                } catch (JSONException e) {
                    templateMetadata.sentiment.fontFileName = DEFAULT_FONT;
                }
            }

            templateMetadata.templateName = doc.getElementsByTagName("zilch:CardName")
                                               .item(0)
                                               .getTextContent();

            sentiment.fontSize = getFloat(attributes, ATTR_FONT_SIZE);
            sentiment.maxFontSize = getMetaFloat(doc, ATTR_MAX_FONT_SIZE);
            // The minimum font size is 5 dp converted to pixels for this device. For example, at a
            // density of 2.0 it becomes 10 px.
            sentiment.minFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    5, context.getResources()
                              .getDisplayMetrics());

            sentiment.fontColor = getMetaColor(doc, "zilch:TextColor1");

            // The root height must be an integer once "px" is removed. "640px" gives 640, while
            // "640.5px" throws and ends parsing.
            String sHeight = doc.getElementsByTagName("svg")
                                .item(0)
                                .getAttributes()
                                .getNamedItem("height")
                                .getNodeValue()
                                .replace("px", "");
            templateMetadata.cardHeight = Integer.parseInt(sHeight);

            templateMetadata.previewImage = getMetaInt(doc, "zilch:PreviewImage");

            // CardColor1 to CardColor3 are all required. cardColor is the same value as the first
            // entry in the list.
            for (int i = 1; i <= 3; i++) {
                templateMetadata.cardColors.add(getMetaColor(doc, "zilch:CardColor" + i));

                if (i == 1) {
                    templateMetadata.cardColor = getMetaColor(doc, "zilch:CardColor" + i);
                }
            }

            for (int i = 1; i <= 3; i++) {
                templateMetadata.sentiment.textColors.add(getMetaColor(doc, "zilch:TextColor" + i));
            }

            // Both a missing tag and an unrecognised value give centred text. The comparison
            // ignores case.
            switch (getOptionalMetaString(doc, "zilch:TextAlignment", "center").toLowerCase(Locale.ROOT)) {
                case "left":
                    templateMetadata.sentiment.textAlignment = TemplateMetadata.TextAlignment.LEFT;
                    break;
                case "right":
                    templateMetadata.sentiment.textAlignment = TemplateMetadata.TextAlignment.RIGHT;
                    break;
                default:
                    templateMetadata.sentiment.textAlignment = TemplateMetadata.TextAlignment.CENTER;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return templateMetadata;
    }

    /**
     * Get Bounds of an SVG Element
     *
     * @param parent SVG Element to Parse
     * @return Return the bounds of an element.
     */
    private static RectF getBounds(Element parent) {
        NamedNodeMap attributes = parent.getAttributes();
        float x = getFloat(attributes, "x");
        float y = getFloat(attributes, "y");
        float width = getFloat(attributes, "width");
        float height = getFloat(attributes, "height");
        return new RectF(x, y, x + width, y + height);
    }

    private static float getFloat(NamedNodeMap nodeMap, String name) {
        return nodeMap.getNamedItem(name) == null ? 0f :
                Float.parseFloat(nodeMap.getNamedItem(name).getNodeValue());
    }

    /**
     * Assumes the value has one quote character at each end. For example, "'Lobster Two'" becomes
     * "Lobster Two". A missing attribute gives an empty string.
     */
    private static String getString(NamedNodeMap nodeMap, String name) {
        Node node = nodeMap.getNamedItem(name);
        if (node == null) {
            return "";
        }

        // Strip the surrounding quotes
        String fontFamily = nodeMap.getNamedItem(name).getNodeValue();
        return fontFamily.substring(1, fontFamily.length() - 1);
    }

    /**
     * Returns metadata string from the first unique tag name found in the template svg.
     *
     * @return String value of metadata tag
     */
    private static String getMetaString(Document doc, String tagName) {
        return doc.getElementsByTagName(tagName)
                  .item(0)
                  .getTextContent();
    }

    private static String getOptionalMetaString(Document doc, String tagName, String defaultValue) {
        NodeList nodes = doc.getElementsByTagName(tagName);
        Node node = nodes != null ? nodes.item(0) : null;
        String value = node != null ? node.getTextContent() : null;
        return value == null ? defaultValue : value;
    }

    private static float getMetaFloat(Document doc, String tagName) {
        return Float.parseFloat(getMetaString(doc, tagName));
    }

    /**
     * Tags store colours without the leading '#'. For example, "FF0000" is parsed as "#FF0000".
     */
    private static int getMetaColor(Document doc, String tagName) {
        return Color.parseColor("#" + getMetaString(doc, tagName));
    }

    private static int getMetaInt(Document doc, String tagName) {
        return Integer.parseInt(getMetaString(doc, tagName));
    }
}
