// Bridge to androidsvg 1.2.1's SVG lookups that are not public there
// (getElementById is protected, getElementsByTagName(container, class) is private).
package com.caverock.androidsvg;

import java.util.ArrayList;
import java.util.List;

public class SVGElementLookup {

    public static SVG.SvgObject getElementById(SVG svg, String id) {
        // Same package, so the protected method is reachable.
        return svg.getElementById(id);
    }

    // Descendants of the container whose class is exactly clazz, depth-first in document order.
    // A null container gives an empty list.
    public static List<SVG.SvgObject> getElementsByTagName(SVG svg, SVG.SvgContainer container, Class clazz) {
        List<SVG.SvgObject> result = new ArrayList<>();
        if (container != null) {
            collect(container, clazz, result);
        }
        return result;
    }

    private static void collect(SVG.SvgContainer container, Class clazz, List<SVG.SvgObject> result) {
        for (SVG.SvgObject child : container.getChildren()) {
            if (child.getClass() == clazz) {
                result.add(child);
            }
            if (child instanceof SVG.SvgContainer) {
                collect((SVG.SvgContainer) child, clazz, result);
            }
        }
    }
}
