package com.valmerel.colorpick.ui

import android.graphics.Bitmap
import com.valmerel.colorpick.R
import com.valmerel.colorpick.core.CalibrationResult
import com.valmerel.colorpick.core.CheckerModel
import com.valmerel.colorpick.core.PaletteColor
import com.valmerel.colorpick.core.Reading
import com.valmerel.colorpick.core.SavedPaletteInfo

/** App state. */
data class UiState(
  val screen: Screen = Screen.HOME,
  val language: AppLanguage = AppLanguage.EN,
  val ready: Boolean = false,
  val progressRes: Int = R.string.processing_loading,
  val errorMsg: Int? = null,

  // capture flow
  val mode: CaptureMode = CaptureMode.SINGLE,
  val step: ShotStep = ShotStep.CHECKER,
  val checkerPhoto: Bitmap? = null,          // reference shot
  val photo: Bitmap? = null,                 // sample shot
  val corners: FloatArray? = null,           // detected corners
  val cornersAreDefault: Boolean = false,
  val cornersModel: CheckerModel = CheckerModel.S1,
  val calibration: CalibrationResult? = null,
  val reading: Reading? = null,              // numeric result

  // palette
  val palette: List<PaletteColor> = emptyList(),
  val paletteName: String? = null,           // name of the current palette
  val savedPalettes: List<SavedPaletteInfo> = emptyList(),
) {
  /** Reference and sample are the same photo instance. */
  val samePhoto: Boolean
    get() = checkerPhoto != null && checkerPhoto === photo
}
