/*
 * Holds the four base URLs for one backend environment and builds endpoint URLs from them on
 * demand. The companion keeps a fixed table of four instances, indexed by production flag and then
 * region flag. getServerInfo picks one entry from that table and getAllServers returns every
 * entry.
 */
package com.velsavan.core.config

data class ServerInfo(
    val adConfigServerUrl: String,
    val adBiConfigServerUrl: String,
    val sdkAgentServerUrl: String,
    val sdkBiConfigServerUrl: String
) {
    val sdkConfigApi get() = "$sdkAgentServerUrl/api3/sdk_config"
    val adConfigApi get() = "$adConfigServerUrl/api3/ad_config"
    /**
     * Shares the adConfigServerUrl host with adConfigApi and differs only in path.
     */
    val adminAdConfigApi get() = "$adConfigServerUrl/api3/admin/get_ad_config"


    companion object Servers {
        // Keyed first by isProduction, then by isCN
        private val serverInfoMap: Map<Boolean, Map<Boolean, ServerInfo>> = mapOf(
            false to mapOf(
                false to ServerInfo(
                    adConfigServerUrl = "https://ad-mediation-beta.primary.example",
                    adBiConfigServerUrl = "https://ads-bi-beta.analytics.example",
                    sdkAgentServerUrl = "https://sdk-agent-beta.primary.example",
                    sdkBiConfigServerUrl = "https://sdk-bi-beta.analytics.example/sdk"
                ),
                true to ServerInfo(
                    adConfigServerUrl = "https://ads-beta.regional.example",
                    adBiConfigServerUrl = "https://ads-cn-bi-beta.regional.example",
                    sdkAgentServerUrl = "https://sdk-agent-beta.regional.example",
                    sdkBiConfigServerUrl = "https://sdk-cn-bi-beta.regional.example/sdk-cn"
                )
            ),
            true to mapOf(
                false to ServerInfo(
                    adConfigServerUrl = "https://ad-mediation.primary.example",
                    adBiConfigServerUrl = "https://ads-bi.analytics.example",
                    sdkAgentServerUrl = "https://sdk-agent.primary.example",
                    sdkBiConfigServerUrl = "https://sdk-bi.analytics.example/sdk"
                ),
                true to ServerInfo(
                    adConfigServerUrl = "https://ads.regional.example",
                    adBiConfigServerUrl = "https://ads-cn-bi.regional.example",
                    sdkAgentServerUrl = "https://sdk-agent.regional.example",
                    sdkBiConfigServerUrl = "https://sdk-cn-bi.regional.example/sdk-cn"
                )
            )
        )

        /**
         * Every Boolean pair has an entry in the table, so both !! lookups find a value for any
         * input; for example (true, false) returns the production entry whose sdkAgentServerUrl is
         * sdk-agent.primary.example.
         */
        fun getServerInfo(isProduction: Boolean, isCN: Boolean): ServerInfo {
            return serverInfoMap[isProduction]!![isCN]!!
        }

        /**
         * Builds a new list on each call holding four entries, non-production first, each group in
         * mapOf insertion order: beta primary, beta regional, production primary, production
         * regional.
         */
        fun getAllServers(): Collection<ServerInfo> {
            val result = mutableListOf<ServerInfo>()
            result.addAll(serverInfoMap[false]!!.values)
            result.addAll(serverInfoMap[true]!!.values)
            return result
        }
    }
}
