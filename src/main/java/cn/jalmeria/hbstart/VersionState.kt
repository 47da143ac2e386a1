/*
 * Sealed result of a version check: both update states carry the server's VersionResp, while
 * Pending and Ok carry no data.
 */
package cn.jalmeria.hbstart

import cn.jalmeria.hbstart.data.VersionResp

/**
 * 版本检查的结果。
 * - [Pending]：查询中。
 * - [Ok]：无需更新，正常进入。
 * - [ForceUpdate]：需要强制更新。
 * - [SuggestUpdate]：建议更新，可"稍后"。
 */
sealed class VersionState {
	object Pending : VersionState()
	object Ok : VersionState()
	data class ForceUpdate(val resp: VersionResp) : VersionState()
	data class SuggestUpdate(val resp: VersionResp) : VersionState()
}
