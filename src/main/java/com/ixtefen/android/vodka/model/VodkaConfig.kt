/*
 * Holds immutable server, credential, logging and display settings. A config is made either
 * directly through defaulted constructor arguments or through the mutable Builder, whose build
 * copies its nine fields into a new config.
 */
package com.ixtefen.android.vodka.model

class VodkaConfig(
    val httpServer: String = "",
    val serverId: Int = 0,
    val appKey: String = "",
    val appSecret: String = "",
    val logLevel: Int = VodkaLogLevel.Warning.value,
    val cachePath: String = "",
    val region: String = "",
    val isDebug: Boolean = false,
    val graphicQuality: Int = 0,
) {
    /**
     * Concatenates the login path straight onto httpServer, so httpServer should carry no trailing
     * slash; the constructor's empty default yields the bare path alone.
     */
    fun getServerUrl(): String = httpServer + "/MajorLogin"

    class Builder {
        /**
         * Unlike the constructor, whose httpServer default is empty, the Builder starts from a
         * preset server, so build works without setHttpServer.
         */
        private var httpServer: String = "http://203.0.113.10:39001"
        private var serverId: Int = 0
        private var appKey: String = ""
        private var appSecret: String = ""
        private var logLevel: Int = VodkaLogLevel.Warning.value
        private var cachePath: String = ""
        private var region: String = ""
        private var isDebug: Boolean = false
        private var graphicQuality: Int = 0

        /**
         * Each setter assigns its field and returns this builder through apply, so calls chain in
         * any order and a later call overwrites an earlier one.
         */
        fun setHttpServer(httpServer: String) = apply { this.httpServer = httpServer }
        fun setServerId(serverId: Int) = apply { this.serverId = serverId }
        fun setAppKey(appKey: String) = apply { this.appKey = appKey }
        fun setAppSecret(appSecret: String) = apply { this.appSecret = appSecret }
        /**
         * Stored as given; values outside 0 to 5 are not normalized here.
         */
        fun setLogLevel(logLevel: Int) = apply { this.logLevel = logLevel }
        fun setRegion(region: String) = apply { this.region = region }
        fun setCachePath(cachePath: String) = apply { this.cachePath = cachePath }
        fun setIsDebug(isDebug: Boolean) = apply { this.isDebug = isDebug }
        fun setGraphicQuality(graphicQuality: Int) = apply { this.graphicQuality = graphicQuality }

        fun build(): VodkaConfig {
            // Arguments pass positionally, so their order must match the constructor's; swapping
            // same-typed ones such as appKey and appSecret would still compile.
            return VodkaConfig(
                httpServer,
                serverId,
                appKey,
                appSecret,
                logLevel,
                cachePath,
                region,
                isDebug,
                graphicQuality,
            )
        }
    }
}
