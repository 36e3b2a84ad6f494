package com.evberel.signature;

/**
 * The packets of a signature packed into one Base64 string, with the packing method and the
 * number of packets that UnPackSignature needs to read it back.
 */
public class PackedSignatureData {

	private int nrOfPackets;

	private int packingMethode;

	private String signatureAsString;

	public int getNrOfPackets() {
		return nrOfPackets;
	}

	public void setNrOfPackets(int nrOfPackets) {
		this.nrOfPackets = nrOfPackets;
	}

	public int getPackingMethode() {
		return packingMethode;
	}

	public void setPackingMethode(int packingMethode) {
		this.packingMethode = packingMethode;
	}

	public String getSignatureAsString() {
		return signatureAsString;
	}

	public void setSignatureAsString(String signatureAsString) {
		this.signatureAsString = signatureAsString;
	}
}
