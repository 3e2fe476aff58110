package com.pg.element;

import java.io.InputStream;

/**
 * The result of a download through the Graph client: status code, reason phrase and content.
 */
public class FileDownloadElement {

	/** The download status code. */
	private int downloadStatuscode;

	/** The input stream of the content. */
	private InputStream inputStream;

	/** The reason phrase. */
	private String reasonPhrase;

	/**
	 * Gets the download status code.
	 *
	 * @return the download status code
	 */
	public int getDownloadStatuscode() {
		return downloadStatuscode;
	}

	/**
	 * Sets the download status code.
	 *
	 * @param downloadStatuscode the new download status code
	 */
	public void setDownloadStatuscode(int downloadStatuscode) {
		this.downloadStatuscode = downloadStatuscode;
	}

	/**
	 * Gets the input stream.
	 *
	 * @return the input stream
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Sets the input stream.
	 *
	 * @param inputStream the new input stream
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * Gets the reason phrase.
	 *
	 * @return the reason phrase
	 */
	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * Sets the reason phrase.
	 *
	 * @param reasonPhrase the new reason phrase
	 */
	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

}
