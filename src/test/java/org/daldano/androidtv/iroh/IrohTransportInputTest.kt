package org.daldano.androidtv.iroh

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IrohTransportInputTest {
	@Test
	fun invitationsAndK1CodesArePairingInput() {
		assertTrue(IrohTransport.isPairingInput("  KAUSWAY://invite/abc123 "))
		assertTrue(IrohTransport.isPairingInput("k1-ABCD-EFGH"))
		assertTrue(IrohTransport.isPairingInput("K1 abcd efgh"))
		assertTrue(IrohTransport.isPairingInput("k1ab-cd ef"))
		assertTrue(IrohTransport.isPairingInput("K1"))
	}

	@Test
	fun serverAddressesAreNotPairingInput() {
		assertFalse(IrohTransport.isPairingInput("https://media.example.org:8920"))
		assertFalse(IrohTransport.isPairingInput("media.local"))
		assertFalse(IrohTransport.isPairingInput("K1ABC/def"))
		assertFalse(IrohTransport.isPairingInput(""))
	}

	@Test
	fun overlongCompactCodeIsRefusedButSeparatedPrefixIsNot() {
		// After a bare K1, 63 characters are refused while 62 are accepted. K1 followed by a
		// separator is accepted even with all 63.
		val body = "A".repeat(63)
		assertFalse(IrohTransport.isPairingInput("K1$body"))
		assertTrue(IrohTransport.isPairingInput("K1${body.dropLast(1)}"))
		assertTrue(IrohTransport.isPairingInput("K1-$body"))
	}
}
