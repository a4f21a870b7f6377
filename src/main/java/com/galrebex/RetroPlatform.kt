/*
 * Describes a platform; all fields default, allowing construction with no arguments.
 */
package com.galrebex

data class RetroPlatform(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val shortName: String = "",
    val emulatorCore: String = "",
    val gameCount: Int = 0
)
