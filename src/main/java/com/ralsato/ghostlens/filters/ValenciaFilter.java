/*
 * Warms each colour through colorShader: channels are scaled by 1.08, 0.98 and 0.86, then 0.04 is
 * added.
 */
package com.ralsato.ghostlens.filters;

import android.content.Context;

/**
 * Valencia: warm and slightly faded.
 */
public final class ValenciaFilter extends Filter {
    public ValenciaFilter(Context context) {
        super(colorShader(""
                + "  c = c * vec3(1.08, 0.98, 0.86) + 0.04;\n"));
    }
}
