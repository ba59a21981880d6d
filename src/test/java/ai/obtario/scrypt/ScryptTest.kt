/*
 * Checks ObtarioScrypt.derive against two known scrypt vectors. Password and salt go in as Base64,
 * and the 64-byte key comes back as Base64.
 */
package ai.obtario.scrypt

import ai.obtario.authenticator.call
import ai.obtario.authenticator.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScryptTest {
  @Test
  fun deriveGivesTheRfc7914Keys() {
    val host = launch().second
    assertEquals(
      "d9ZXYjhleyA7GcpCwYoEl/FrSETjB0ro39/6P+3iFEL80Aad7QlI+DJqdToPyB8X6NPg+y4NNijPNeIMONGJBg==",
      host.call("ObtarioScrypt.derive", "", "", 16, 1, 1, 64).value)
    // Here N=1024, r=8 and p=16. Each of the 16 blocks is 1024 bytes (128·r), and ROMix keeps N of
    // them, 1 MiB per block.
    assertEquals(
      "/bq+HJ00cgB4VucZDQHp/nxq18vII3gw53N2Y0s3MWIurzDZLiKjiG/xCSedmDDaxyevuUqD7m2DYMvfoswGQA==",
      host.call("ObtarioScrypt.derive", "cGFzc3dvcmQ=", "TmFDbA==", 1024, 8, 16, 64).value)
  }
}
