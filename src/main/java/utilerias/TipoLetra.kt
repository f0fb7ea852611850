package utilerias

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import mx.valrofen.appzounyrider.R

class TipoLetra {

    /**
     * Sets the app font (nunito light) through ViewPump; it applies to activities whose base
     * context is wrapped with ViewPumpContextWrapper.
     */
    fun setTipoLetra() {
        // The font path is relative to the assets folder.
        ViewPump.init(ViewPump.builder()
            .addInterceptor(CalligraphyInterceptor(
                CalligraphyConfig.Builder()
                    .setDefaultFontPath("font/nunito-light.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()))
            .build())
    }
}
