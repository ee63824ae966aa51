/*
 * Holds one community disruption report, with its text key, author, id and liability score, plus a
 * list of references whose JSON payloads are parsed on demand into lines, stops and a note. Each
 * getReferenced method scans the reference list for entries of one type tag, strips backslashes
 * from the stored data and reads named fields with a streaming Jackson parser. Lines and stops are
 * cached in fields after the first call, and the note after it is first found. isLineConcerned
 * builds on the parsed lines, and equals compares the display text produced by getViewDescription.
 */
package com.ixvatro.efa.social.disruptions.data;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Report implements Serializable {

	private String content;
	private String creatorName;
	private int id;
	private float liability;
	private boolean creator;
	/**
	 * Never null after either constructor; only setReferencesList can replace it.
	 */
	private ArrayList<Reference> referencesList;
	private String note;
	/**
	 * Null means the references have not been parsed yet; getReferencedLines fills it once.
	 */
	private ArrayList<Line> lines = null;
	private ArrayList<Odv> stops;

	public Report() {
		super();
		this.referencesList = new ArrayList<Reference>();
	}

	public Report(int id, String content, float liability, boolean creator,
			String creatorName) {
		super();
		this.id = id;
		this.content = content;
		this.liability = liability;
		this.creator = creator;
		this.creatorName = creatorName;
		this.referencesList = new ArrayList<Reference>();
	}

	/**
	 * Two reports are equal when id matches, content, creator name and view description are equal
	 * or both null, and each reference list contains every element of the other, so order and
	 * duplicates are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		if (obj instanceof Report) {
			Report other = (Report) obj;
			if ((this.getContent() != null || other.getContent() == null)
					&& (this.getContent() == null || other.getContent() != null)
					&& (this.getContent() == null || other.getContent() == null || this
							.getContent().equals(other.getContent()))
					&& (this.getCreatorName() != null || other
							.getCreatorName() == null)
					&& (this.getCreatorName() == null || other
							.getCreatorName() != null)
					&& (this.getCreatorName() == null
							|| other.getCreatorName() == null || this
								.getCreatorName().equals(
										other.getCreatorName()))
					&& (this.getViewDescription() != null || other
							.getViewDescription() == null)
					&& (this.getViewDescription() == null || other
							.getViewDescription() != null)
					&& (this.getViewDescription() == null
							|| other.getViewDescription() == null || this
								.getViewDescription().equals(
										other.getViewDescription()))
					&& this.getId() == other.getId()) {
				// on compare les références
				for (Reference r : getReferencesList()) {
					// Both directions are checked because containment one way alone would accept a
					// list holding extra references.
					if (!other.getReferencesList().contains(r)) {
						return false;
					}
				}
				for (Reference r : other.getReferencesList()) {
					if (!getReferencesList().contains(r)) {
						return false;
					}
				}
				res = true;
			}
		}
		return res;
	}

	@Override
	public int hashCode() {
		// Uses only id, content and creatorName, a subset of what equals compares, so equal
		// reports still share a hash.
		int result = id;
		result = 31 * result + (content != null ? content.hashCode() : 0);
		result = 31 * result + (creatorName != null ? creatorName.hashCode() : 0);
		return result;
	}

	public String getContent() {
		return content;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public int getId() {
		return id;
	}

	public float getLiability() {
		return liability;
	}

	/**
	 * Parses every "Line" reference into a Line on the first call and returns the same cached list
	 * afterwards, so references set later are not picked up.
	 */
	public ArrayList<Line> getReferencedLines() {
		if (lines == null) {
			lines = new ArrayList<Line>();
			for (Reference r : referencesList) {
				if (r.getType().equals("Line")) {
					Line l = new Line();
					JsonFactory fac = new JsonFactory();
					JsonParser jp;
					try {
						// Backslashes are removed before parsing, so escaped quotes such as \" in
						// the stored data become plain JSON quotes.
						String notNormalizedData = r.getData().replace("\\", "");
						jp = fac.createJsonParser(notNormalizedData);
						// Moves onto the opening object token; the loop then walks its fields
						// until the matching END_OBJECT.
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (jp.getCurrentToken() == null) {
								// A null token means the text ended before the object closed; the
								// exception is caught below and this reference adds no line.
								throw new IllegalStateException("Unexpected end of input");
							}
							String fieldname = jp.getCurrentName();
							if (fieldname != null) {
								if (fieldname.equals("Name")) {
									// nextValue advances from the field name to its value so
									// getText and getIntValue read the value, not the key.
									jp.nextValue();
									l.setName(jp.getText());
								} else if (fieldname.equals("MOT")) {
									jp.nextValue();
									l.setMotType(jp.getIntValue());
								} else if (fieldname.equals("Towards")) {
									jp.nextValue();
									l.setDirection(jp.getText());
								}
							}
						}
						lines.add(l);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return lines;
	}

	/**
	 * Reads the "Note" field of every "Note" reference, so the last one found wins; if none exists
	 * the result stays null and the scan repeats on the next call.
	 */
	public String getReferencedNote() {
		if (note == null) {
			for (Reference r : referencesList) {
				if (r.getType().equals("Note")) {
					JsonFactory fac = new JsonFactory();
					JsonParser jp;
					try {
						String notNormalizedData = r.getData().replace("\\", "");
						jp = fac.createJsonParser(notNormalizedData);
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (jp.getCurrentToken() == null) {
								throw new IllegalStateException("Unexpected end of input");
							}
							String fieldname = jp.getCurrentName();
							if (fieldname != null) {
								if (fieldname.equals("Note")) {
									jp.nextValue();
									note = jp.getText();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return note;
	}

	/**
	 * Same lazy parse as getReferencedLines but for "Stop" references, cached in stops after the
	 * first call.
	 */
	public ArrayList<Odv> getReferencedStops() {
		if (stops == null) {
			stops = new ArrayList<Odv>();
			for (Reference r : referencesList) {
				if (r.getType().equals("Stop")) {
					Odv stop = new Odv();
					JsonFactory fac = new JsonFactory();
					JsonParser jp;
					try {
						String notNormalizedData = r.getData().replace("\\", "");
						jp = fac.createJsonParser(notNormalizedData);
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (jp.getCurrentToken() == null) {
								throw new IllegalStateException("Unexpected end of input");
							}
							String fieldname = jp.getCurrentName();
							if (fieldname != null) {
								if (fieldname.equals("Name")) {
									jp.nextValue();
									stop.setName(jp.getText());
								} else if (fieldname.equals("ID")) {
									jp.nextValue();
									stop.setID(jp.getText());
								} else if (fieldname.equals("Coords")) {
									jp.nextValue();
									// Coords are two numbers joined by a colon, e.g. "3.5:7.25"
									// gives X 3.5 and Y 7.25; a malformed value throws and the
									// stop is skipped.
									String[] cols = jp.getText().split(":");
									stop.setCoordX(Double.parseDouble(cols[0]));
									stop.setCoordY(Double.parseDouble(cols[1]));
								}
							}
						}
						stops.add(stop);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return stops;
	}

	public ArrayList<Reference> getReferencesList() {
		return referencesList;
	}

	/**
	 * Builds the label from the translation keyed by content followed by the fixed "reported"
	 * phrase, separated by a space.
	 */
	public String getViewDescription() {
		String res = "";
		res += I18n.get("CommunityDisruptions.ShortDescription." + getContent());
		res += " "
				+ I18n.get("CommunityDisruptions.ShortDescription.XYReported");
		return res;
	}

	public boolean isCreator() {
		return creator;
	}

	/**
	 * True only if some parsed line matches both name and direction exactly; triggers the lazy
	 * line parse on first use.
	 */
	public boolean isLineConcerned(String lineName, String towards) {
		boolean res = false;
		for (Line l : getReferencedLines()) {
			if (l.getName().equals(lineName) && l.getDirection().equals(towards)) {
				res = true;
				break;
			}
		}
		return res;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreator(boolean creator) {
		this.creator = creator;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLiability(float liability) {
		this.liability = liability;
	}

	public void setReferencesList(ArrayList<Reference> referencesList) {
		this.referencesList = referencesList;
	}

}
