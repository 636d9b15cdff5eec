package app.model;

public class SymbolInfo {

	private String category;
	private String description;
	private String code;
	private String name;

	public SymbolInfo() {
	}

	/**
	 * Leaves category and description null, so toString prints "null" for both until they are set.
	 */
	public SymbolInfo(String code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * Get symbol code and name. Format is
	 * <code>Code</code>:<code>Name</code>
	 */
	public String getCodeName() {
		// Always joins code and name with ':'. A field that was never set appears as "null".
		return code + ":" + name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCategory(String cat) {
		this.category = cat;
	}

	public String getCategory() {
		return category;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Equal when code and name are, so that a scrip queued for the profile is found again by a new
	 * SymbolInfo(code, market).
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof SymbolInfo && getCodeName().equals(((SymbolInfo) o).getCodeName());
	}

	@Override
	public int hashCode() {
		return getCodeName().hashCode();
	}

	@Override
	public String toString() {
		return getCode() + " " + getName() + " " + getCategory() + " "
				+ getDescription();
	}
}
