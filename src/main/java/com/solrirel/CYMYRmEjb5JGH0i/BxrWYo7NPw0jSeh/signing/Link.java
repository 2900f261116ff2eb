package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

public class Link<R, C> extends LicenseStateHolder {
	private String name;
	private R left;
	private C right;
	
	public Link(R left, C right, boolean forward, boolean twoWay) {
		this.left = left;
		this.right = right;
		if(twoWay) {
			name = "" + left + " <-> " + right;
		}else {
			if(forward) {
				name = "" + left + " -> " + right;
			}else {
				name = "" + left + " <- " + right;
			}
		}
	}
	
	public Link(R left, C right, boolean forward) {
		this(left,right, forward, false);
	}
	
	@Override
	protected String getName() {
		return name;
	}
	
	public C getRight() {
		return right;
	}
	
	public R getLeft() {
		return left;
	}

	@Override
	public String toString() {
		return name;
	}
}
