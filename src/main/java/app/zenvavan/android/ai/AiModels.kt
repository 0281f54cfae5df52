/*
 * Lists the known models of each service with their prices and looks a model up by service id and
 * model name. The service id selects a list, and the model name is then searched within it, so an
 * unknown service and an unknown model both give null.
 */
package app.zenvavan.android.ai

object AiModels {
    /**
     * Every entry has an empty tier, so AiModel.toJson leaves the tier key out for all of them.
     */
    val OPENAI: List<AiModel> = listOf(
        AiModel("gpt-6-luna", 0.1, 0.01, 0.5, ""),
        AiModel("gpt-6.1-terra", 1.0, 0.05, 5.0, ""),
        AiModel("gpt-6.2-sol", 2.0, 0.1, 10.0, ""),
        AiModel("gpt-6.1-sol", 2.0, 0.1, 10.0, ""),
        AiModel("gpt-6-sol", 2.0, 0.2, 10.0, ""),
        AiModel("gpt-6.2-astra", 8.0, 0.4, 40.0, ""),
        AiModel("gpt-6-astra", 10.0, 1.0, 50.0, ""),
        AiModel("gpt-5.6-luna", 0.2, 0.02, 1.2, ""),
        AiModel("gpt-5.6-terra", 2.0, 0.2, 12.0, ""),
        AiModel("gpt-5.6-sol", 5.0, 0.5, 30.0, ""),
        AiModel("gpt-5.5", 5.0, 0.5, 30.0, ""),
        AiModel("gpt-5.4-nano", 0.2, 0.02, 1.25, ""),
        AiModel("gpt-5.4-mini", 0.75, 0.075, 4.5, ""),
        AiModel("gpt-5.4", 2.5, 0.25, 15.0, ""),
        AiModel("gpt-5.2", 1.75, 0.175, 14.0, ""),
        AiModel("gpt-5.1", 1.25, 0.125, 10.0, ""),
        AiModel("gpt-5-nano", 0.05, 0.005, 0.4, ""),
        AiModel("gpt-5-mini", 0.25, 0.025, 2.0, ""),
        AiModel("gpt-5", 1.25, 0.125, 10.0, ""),
        AiModel("gpt-4.1-mini", 0.4, 0.1, 1.6, ""),
        AiModel("gpt-4.1", 2.0, 0.5, 8.0, ""),
        AiModel("gpt-4o-mini", 0.15, 0.075, 0.6, ""),
        AiModel("gpt-4o", 2.5, 1.25, 10.0, ""),
    )

    /**
     * These are the same ids and prices as the first three OPENAI entries, but each one carries a
     * tier name.
     */
    val GAPGPT: List<AiModel> = listOf(
        AiModel("gpt-6-luna", 0.1, 0.01, 0.5, "budget"),
        AiModel("gpt-6.1-terra", 1.0, 0.05, 5.0, "smart"),
        AiModel("gpt-6.2-sol", 2.0, 0.1, 10.0, "super"),
    )

    /** The known models of a service, or an empty list for an unknown one. */
    fun of(service: String): List<AiModel> = when (service) {
        AiService.OPENAI.id -> OPENAI
        AiService.GAPGPT.id -> GAPGPT
        else -> emptyList()
    }

    /**
     * The model name is trimmed before comparing but the service id is not, so " gpt-5 " still
     * finds gpt-5 under the OpenAI id. When several entries match, the first one wins.
     */
    fun price(service: String, model: String): AiModel? =
        of(service).firstOrNull { it.id == model.trim() }
}
