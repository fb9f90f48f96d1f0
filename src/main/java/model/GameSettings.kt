package model

/**
 * The settings that the game settings dialog applies to one game through GamePerformanceManager.
 */
class GameSettings(
    val packageName: String,
    val isAngleEnabled: Boolean,
    val downscaleFactor: Float,
    val fps: Int,
    val isPerformanceMode: Boolean
)
