package com.landaren.sdk.runemark.constant

/**
 * Kind of user token sent with a watermark request, in the x-rpc-unify_token_type header.
 */
enum class RuneMarkTokenType(val typeValue: Int) {
    GT_AUTH_TOKEN(1),
    GAME_TOKEN(2)
}
