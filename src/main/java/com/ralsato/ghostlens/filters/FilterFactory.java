/*
 * Maps an integer index to a newly built image filter. A static table holds the filter names in
 * display order, each with a type number. createFilter reads the name at the index and uses
 * reflection to find a private static method named "create" plus that name, taking one Context. It
 * calls that method and stamps the table name onto the Filter it returns. It returns null rather
 * than throwing when the index is out of range, the creator method is absent, or the creator
 * throws. The table strings and the creator method names must match exactly, case included,
 * because the compiler checks neither.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;
import android.graphics.PointF;

import com.ralsato.ghostlens.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// This class using Factory Pattern
public class FilterFactory {
    // Each name is looked up by reflection as a "create" + name method below
    private static final FilterSpec filterTable[] = {
        new FilterSpec("ZoomBlur", 0),
        new FilterSpec("Halftone", 0),
        new FilterSpec("Rise", 0),
        new FilterSpec("Hudson", 0),
        new FilterSpec("Xproll", 0),
        new FilterSpec("Sierra", 0),
        new FilterSpec("Lomo", 0),
        new FilterSpec("Earlybird", 0),
        new FilterSpec("Sutro", 0),
        new FilterSpec("Toaster", 0),
        new FilterSpec("Brannan", 0),
        new FilterSpec("Inkwell", 0),
        new FilterSpec("Walden", 0),
        new FilterSpec("Hefe", 0),
        new FilterSpec("Valencia", 0),
        new FilterSpec("Nashville", 0),
        new FilterSpec("1977", 0),
        new FilterSpec("Kelvin", 0),
        new FilterSpec("Amaro", 0),
        new FilterSpec("Negative", 0),
        new FilterSpec("CrossRGB", 0),
        new FilterSpec("Darker", 0),
        new FilterSpec("AddContrast", 1),
        new FilterSpec("Lighter", 1),
        new FilterSpec("LinearContrast", 1),
        new FilterSpec("MedContrast", 1),
        new FilterSpec("XRay", 1),
        new FilterSpec("StrongContrast", 1),
        new FilterSpec("CrossProcess", 1),
        new FilterSpec("PurpleGreen", 1),
        new FilterSpec("Aqua", 1),
        new FilterSpec("YellowRed", 1),
        new FilterSpec("PureMemory"),
        new FilterSpec("YellowBlue"),
        new FilterSpec("DarkBlue"),
        new FilterSpec("ToneCurve"),
        new FilterSpec("Sepia"),
        new FilterSpec("Sketch"),
        new FilterSpec("Toon"),
        new FilterSpec("Pixelation"),
        new FilterSpec("CGA"),
        new FilterSpec("Emboss"),
        new FilterSpec("Posterize"),
        new FilterSpec("Dilation"),
        new FilterSpec("ColorInvert"),
        new FilterSpec("GrayScale"),
        new FilterSpec("FalseColor"),
        new FilterSpec("SobelEdge"),

        new FilterSpec("Bokeh01", 0),
        new FilterSpec("Bokeh02", 0),
        new FilterSpec("Bokeh03", 0),
        new FilterSpec("Bokeh04", 0),
        new FilterSpec("Bokeh05", 0),
        new FilterSpec("Bokeh06", 1),
        new FilterSpec("Bokeh07", 1),
        new FilterSpec("Bokeh08", 1),
        new FilterSpec("Bokeh09", 1),
        new FilterSpec("Bokeh10", 1),
        new FilterSpec("Bokeh11", 1),
        new FilterSpec("Bokeh12", 1),
        new FilterSpec("Bokeh13", 1),
        new FilterSpec("Bokeh14", 1),
        new FilterSpec("Bokeh15", 1),
        new FilterSpec("Bokeh16"),
        new FilterSpec("Bokeh17"),
        new FilterSpec("Bokeh18"),
        new FilterSpec("Bokeh19"),
        new FilterSpec("Bokeh20"),
        new FilterSpec("Bokeh21"),
        new FilterSpec("Bokeh22"),
        new FilterSpec("Bokeh23"),
        new FilterSpec("Bokeh24"),
        new FilterSpec("Bokeh25"),
        new FilterSpec("Bokeh26"),
        new FilterSpec("Bokeh27"),

        new FilterSpec("Texture01", 0),
        new FilterSpec("Texture02", 0),
        new FilterSpec("Texture03", 0),
        new FilterSpec("Texture04", 0),
        new FilterSpec("Texture05", 0),
        new FilterSpec("Texture06", 1),
        new FilterSpec("Texture07", 1),
        new FilterSpec("Texture08", 1),
        new FilterSpec("Texture09", 1),
        new FilterSpec("Texture10", 1),
        new FilterSpec("Texture11", 1),
        new FilterSpec("Texture12", 1),
        new FilterSpec("Texture13", 1),
        new FilterSpec("Texture14", 1),
        new FilterSpec("Texture15", 1),
        new FilterSpec("Texture16"),
        new FilterSpec("Texture17"),
        new FilterSpec("Texture18"),
        new FilterSpec("Texture19"),
        new FilterSpec("Texture20"),
        new FilterSpec("Texture21"),
        new FilterSpec("Texture22"),
        new FilterSpec("Texture23"),
        new FilterSpec("Texture24"),
        new FilterSpec("Texture25"),
        new FilterSpec("Texture26"),
        new FilterSpec("Texture27"),
        new FilterSpec("Texture28"),
        new FilterSpec("Texture29"),
        new FilterSpec("Texture30"),
        new FilterSpec("Texture31"),
        new FilterSpec("Texture32"),
        new FilterSpec("Texture33"),
        new FilterSpec("Texture34"),
        new FilterSpec("Texture35"),
        new FilterSpec("Texture36"),
        new FilterSpec("Texture37"),
        new FilterSpec("Texture38"),
        new FilterSpec("Texture39"),
        new FilterSpec("Texture40"),
        new FilterSpec("Texture41"),
    };

    /**
     * The table has 116 entries, so valid indexes run from 0 to 115. Each index is fixed only by
     * table order, so inserting or reordering entries changes which filter every later index
     * refers to.
     */
    public static int getFilterCount() {
        return filterTable.length;
    }

    /**
     * Each call runs a creator that uses new, so two calls with the same index give two separate
     * objects. Example: index 16 reads "1977", reflection finds create1977, and a Filter1977 comes
     * back with name "1977". The result is null when the index is outside the table or the creator
     * cannot be found or run.
     */
    public static Filter createFilter(int index, Context context) {
        // The range check lives in getFilterName, so an index of -1 or of getFilterCount() ends
        // here with null before any reflection is tried.
        String name = getFilterName(index);
        if (name == null)
            return null;

        // Every creator below is declared to return Filter, so the cast holds. A null result from
        // invokeCreator passes through the cast unchanged.
        Filter filter = (Filter) invokeCreator("create" + name, context);
        if (filter != null) {
            // The stored name is the table string, not the class name. Lomo yields a
            // LomoVignetteFilter named "Lomo", and each Bokeh entry gets its own name even though
            // they all share BokehFilter.
            filter.name = name;
        }

        return filter;
    }

    /**
     * Only methods declared on FilterFactory itself with exactly one Context parameter are found.
     * The result is the creator's return value, or null when the lookup or the call fails.
     */
    private static Object invokeCreator(String methodName, Context context) {
        Method m = null;
        try {
            // getDeclaredMethod matches on the exact name and parameter list, so a creator without
            // the Context parameter would never be found, even one that ignores it.
            m = FilterFactory.class.getDeclaredMethod(methodName, Context.class);
            // The creators are private, so without this call the reflective invoke below would
            // fail with IllegalAccessException.
            m.setAccessible(true);
        } catch (SecurityException e) {
            // Returning null here covers a security manager refusing reflective access.
            return null;
        } catch (NoSuchMethodException e) {
            // Reached when the table holds a name with no matching create method, for example
            // after a typo or a rename. The caller then only sees null.
            return null;
        }

        Object res = null;
        try {
            // The receiver is null because every creator is static. An exception thrown by a
            // filter constructor arrives wrapped in InvocationTargetException and is caught below,
            // leaving res null.
            res = m.invoke(null, context);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        // res is still null if any of the three exceptions above was caught, and the cause is not
        // passed on to the caller.
        return res;
    }

    /**
     * This is the shared bounds check for createFilter. It returns null for a negative index or
     * for one at or past the table length.
     */
    public static String getFilterName(int index) {
        if (index < 0 || index >= filterTable.length)
            return null;
        return filterTable[index].name;
    }

    /**
     * Out-of-range indexes give 2 rather than null or an exception. In-range indexes return the
     * filterType held by their FilterSpec, which is 0 or 1 where the table passes a second
     * argument.
     */
    public static int getFilterType(int index) {
        if (index < 0 || index >= filterTable.length)
            return 2;
        return filterTable[index].filterType;
    }

    /**
     * Creators whose filters take no arguments still declare the Context parameter, because
     * invokeCreator only finds methods with that exact signature.
     */
    private static Filter createZoomBlur(Context context) {
        return new ZoomBlurFilter();
    }

    private static Filter createHalftone(Context context) {
        return new HalftoneFilter();
    }

    private static Filter createRise(Context context) {
        return new RiseFilter(context);
    }

    private static Filter createHudson(Context context) {
        return new HudsonFilter(context);
    }

    private static Filter createXproll(Context context) {
        return new XprollFilter(context);
    }

    private static Filter createSierra(Context context) {
        return new SierraFilter(context);
    }

    private static Filter createLomo(Context context) {
        return new LomoVignetteFilter(context);
    }

    private static Filter createEarlybird(Context context) {
        return new EarlybirdFilter(context);
    }

    private static Filter createSutro(Context context) {
        return new SutroFilter(context);
    }

    private static Filter createToaster(Context context) {
        return new ToasterFilter(context);
    }

    private static Filter createBrannan(Context context) {
        return new BrannanFilter(context);
    }

    private static Filter createInkwell(Context context) {
        return new InkwellFilter(context);
    }

    private static Filter createWalden(Context context) {
        return new WaldenFilter(context);
    }

    private static Filter createHefe(Context context) {
        return new HefeFilter(context);
    }

    private static Filter createValencia(Context context) {
        return new ValenciaFilter(context);
    }

    private static Filter createNashville(Context context) {
        return new NashvilleFilter(context);
    }

    /**
     * Java identifiers cannot start with a digit, so the class is Filter1977. create1977 is still
     * a legal method name, which lets the table hold the bare string "1977".
     */
    private static Filter create1977(Context context) {
        return new Filter1977(context);
    }

    private static Filter createKelvin(Context context) {
        return new KelvinFilter(context);
    }

    private static Filter createAmaro(Context context) {
        return new AmaroFilter(context);
    }

    /**
     * The lookup-table creators from here through DarkBlue all build a LutFilter and differ only
     * in the raw resource. Table names and resource names do not always match, so check the
     * creator rather than the name.
     */
    private static Filter createNegative(Context context) {
        return new LutFilter(context, R.raw.color_negative);
    }

    private static Filter createCrossRGB(Context context) {
        return new LutFilter(context, R.raw.cross_process);
    }

    private static Filter createDarker(Context context) {
        return new LutFilter(context, R.raw.darker);
    }

    private static Filter createAddContrast(Context context) {
        return new LutFilter(context, R.raw.increase_contrast);
    }

    private static Filter createLighter(Context context) {
        return new LutFilter(context, R.raw.lighter);
    }

    private static Filter createLinearContrast(Context context) {
        return new LutFilter(context, R.raw.linear_contrast);
    }

    private static Filter createMedContrast(Context context) {
        return new LutFilter(context, R.raw.medium_contrast);
    }

    /**
     * XRay loads the raw resource named negative, while the Negative entry above loads
     * color_negative.
     */
    private static Filter createXRay(Context context) {
        return new LutFilter(context, R.raw.negative);
    }

    private static Filter createStrongContrast(Context context) {
        return new LutFilter(context, R.raw.strong_contrast);
    }

    /**
     * CrossProcess loads crossprocess, while CrossRGB above loads cross_process; these are two
     * separate raw resources.
     */
    private static Filter createCrossProcess(Context context) {
        return new LutFilter(context, R.raw.crossprocess);
    }

    private static Filter createPurpleGreen(Context context) {
        return new LutFilter(context, R.raw.purple_green);
    }

    private static Filter createAqua(Context context) {
        return new LutFilter(context, R.raw.aqua);
    }

    private static Filter createYellowRed(Context context) {
        return new LutFilter(context, R.raw.yellow_red);
    }

    private static Filter createPureMemory(Context context) {
        return new LutFilter(context, R.raw.pure_memory);
    }

    private static Filter createYellowBlue(Context context) {
        return new LutFilter(context, R.raw.yellow_blue);
    }

    private static Filter createDarkBlue(Context context) {
        return new LutFilter(context, R.raw.dark_blue);
    }

    /**
     * Unlike the other LutFilter creators, this one builds its table from curve points rather than
     * a raw resource, so it needs nothing from Context.
     */
    private static Filter createToneCurve(Context context) {
        // Points map input to output in the range 0 to 1. The curve runs through 0.5 unchanged, then
        // flattens so that full input 1.0 comes out at 0.75, which dims the highlights.
        PointF []controlPoints = new PointF[] {
                new PointF(0.0f, 0.0f),
                new PointF(0.5f, 0.5f),
                new PointF(1.0f, 0.75f) };
        return new LutFilter(controlPoints);
    }

    /**
     * Sepia is defined by a fixed 4 by 4 colour matrix handed to SepiaFilter instead of a
     * resource.
     */
    private static Filter createSepia(Context context) {
        // Each of the first three rows is the weights 0.299, 0.587 and 0.114 scaled by 1.2, 1.0
        // and 0.8, so the rows sum to 1.2, 1.0 and 0.8. The fourth row and column are zero except
        // for the 1 in the corner, so alpha is left as it was.
        float[] sepiaColorMatrix = {
                0.3588f, 0.7044f, 0.1368f, 0.0f,
                0.2990f, 0.5870f, 0.1140f, 0.0f,
                0.2392f, 0.4696f, 0.0912f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
        };
        return new SepiaFilter(sepiaColorMatrix);
    }

    /**
     * The filters from Sketch through SobelEdge take no constructor arguments, so context is
     * unused here.
     */
    private static Filter createSketch(Context context) {
        return new SketchFilter();
    }

    private static Filter createToon(Context context) {
        return new ToonFilter();
    }

    private static Filter createPixelation(Context context) {
        return new PixelationFilter();
    }

    private static Filter createCGA(Context context) {
        return new CgaFilter();
    }

    private static Filter createEmboss(Context context) {
        return new EmbossFilter();
    }

    private static Filter createPosterize(Context context) {
        return new PosterizeFilter();
    }

    private static Filter createDilation(Context context) {
        return new DilationFilter();
    }

    private static Filter createColorInvert(Context context) {
        return new ColorInvertFilter();
    }

    private static Filter createGrayScale(Context context) {
        return new GrayScaleFilter();
    }

    private static Filter createFalseColor(Context context) {
        return new FalseColorFilter();
    }

    private static Filter createSobelEdge(Context context) {
        return new SobelEdgeFilter();
    }

    /**
     * Every Bokeh creator builds a BokehFilter and differs only in the drawable. The drawable's
     * number matches the table name, so Bokeh07 loads ic_bokeh_07.
     */
    private static Filter createBokeh01(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_01);
    }

    private static Filter createBokeh02(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_02);
    }

    private static Filter createBokeh03(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_03);
    }

    private static Filter createBokeh04(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_04);
    }

    private static Filter createBokeh05(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_05);
    }

    private static Filter createBokeh06(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_06);
    }

    private static Filter createBokeh07(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_07);
    }

    private static Filter createBokeh08(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_08);
    }

    private static Filter createBokeh09(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_09);
    }

    private static Filter createBokeh10(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_10);
    }

    private static Filter createBokeh11(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_11);
    }

    private static Filter createBokeh12(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_12);
    }

    private static Filter createBokeh13(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_13);
    }

    private static Filter createBokeh14(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_14);
    }

    private static Filter createBokeh15(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_15);
    }

    private static Filter createBokeh16(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_16);
    }

    private static Filter createBokeh17(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_17);
    }

    private static Filter createBokeh18(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_18);
    }

    private static Filter createBokeh19(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_19);
    }

    private static Filter createBokeh20(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_20);
    }

    private static Filter createBokeh21(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_21);
    }

    private static Filter createBokeh22(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_22);
    }

    private static Filter createBokeh23(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_23);
    }

    private static Filter createBokeh24(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_24);
    }

    private static Filter createBokeh25(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_25);
    }

    private static Filter createBokeh26(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_26);
    }

    private static Filter createBokeh27(Context context) {
        return new BokehFilter(context, R.drawable.ic_bokeh_27);
    }

    /**
     * The texture creators each pick one of five classes: TextureScreenFilter, TextureMaskFilter,
     * TextureOverlayFilter, TextureBlendFilter or TextureGradientFilter. The table name does not
     * show which one is used; Texture01 uses Screen while Texture02 uses Mask. Changing how a
     * texture is combined means editing its creator here.
     */
    private static Filter createTexture01(Context context) {
        return new TextureScreenFilter(context, R.drawable.ic_texture_01);
    }

    private static Filter createTexture02(Context context) {
        return new TextureMaskFilter(context, R.drawable.ic_texture_02);
    }

    private static Filter createTexture03(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_03);
    }

    private static Filter createTexture04(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_04);
    }

    private static Filter createTexture05(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_05);
    }

    private static Filter createTexture06(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_06);
    }

    private static Filter createTexture07(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_07);
    }

    private static Filter createTexture08(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_08);
    }

    private static Filter createTexture09(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_09);
    }

    /**
     * The Screen entries are 01, 10, 17, 19, 23, 29 and 33, and the Mask entries are 02, 28 and
     * 39. All other textures use Overlay, except for the Blend and Gradient ones noted below.
     */
    private static Filter createTexture10(Context context) {
        return new TextureScreenFilter(context, R.drawable.ic_texture_10);
    }

    private static Filter createTexture11(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_11);
    }

    private static Filter createTexture12(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_12);
    }

    private static Filter createTexture13(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_13);
    }

    private static Filter createTexture14(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_14);
    }

    private static Filter createTexture15(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_15);
    }

    private static Filter createTexture16(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_16);
    }

    private static Filter createTexture17(Context context) {
        return new TextureScreenFilter(context, R.drawable.ic_texture_17);
    }

    private static Filter createTexture18(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_18);
    }

    private static Filter createTexture19(Context context) {
        return new TextureScreenFilter(context, R.drawable.ic_texture_19);
    }

    /**
     * The only TextureBlendFilter entries are Texture20, 22, 25, 26 and 27.
     */
    private static Filter createTexture20(Context context) {
        return new TextureBlendFilter(context, R.drawable.ic_texture_20);
    }

    private static Filter createTexture21(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_21);
    }

    private static Filter createTexture22(Context context) {
        return new TextureBlendFilter(context, R.drawable.ic_texture_22);
    }

    private static Filter createTexture23(Context context) {
        return new TextureScreenFilter(context, R.drawable.ic_texture_23);
    }

    private static Filter createTexture24(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_24);
    }

    private static Filter createTexture25(Context context) {
        return new TextureBlendFilter(context, R.drawable.ic_texture_25);
    }

    private static Filter createTexture26(Context context) {
        return new TextureBlendFilter(context, R.drawable.ic_texture_26);
    }

    private static Filter createTexture27(Context context) {
        return new TextureBlendFilter(context, R.drawable.ic_texture_27);
    }

    private static Filter createTexture28(Context context) {
        return new TextureMaskFilter(context, R.drawable.ic_texture_28);
    }

    private static Filter createTexture29(Context context) {
        return new TextureScreenFilter(context, R.drawable.ic_texture_29);
    }

    private static Filter createTexture30(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_30);
    }

    private static Filter createTexture31(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_31);
    }

    private static Filter createTexture32(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_32);
    }

    private static Filter createTexture33(Context context) {
        return new TextureScreenFilter(context, R.drawable.ic_texture_33);
    }

    /**
     * Only Texture34 and Texture41 use TextureGradientFilter.
     */
    private static Filter createTexture34(Context context) {
        return new TextureGradientFilter(context, R.drawable.ic_texture_34);
    }

    private static Filter createTexture35(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_35);
    }

    private static Filter createTexture36(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_36);
    }

    private static Filter createTexture37(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_37);
    }

    private static Filter createTexture38(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_38);
    }

    private static Filter createTexture39(Context context) {
        return new TextureMaskFilter(context, R.drawable.ic_texture_39);
    }

    private static Filter createTexture40(Context context) {
        return new TextureOverlayFilter(context, R.drawable.ic_texture_40);
    }

    /**
     * Texture41 is the last table entry, at index 115. A new filter needs both a table entry and a
     * matching create method in this class.
     */
    private static Filter createTexture41(Context context) {
        return new TextureGradientFilter(context, R.drawable.ic_texture_41);
    }
}
