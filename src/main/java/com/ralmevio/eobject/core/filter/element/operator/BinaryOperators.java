/*
 * Lists the comparison operators, each with its text symbol, and lets a string be checked against
 * those symbols.
 */
package com.ralmevio.eobject.core.filter.element.operator;

public enum BinaryOperators {

	EQ("="),
	LT("<"),
	GT(">"),
	LE("<="),
	GE(">=");
	
	private String symbol;
	
	 private BinaryOperators(final String _symbol){
		 symbol = _symbol;
	 }
	 
	public static boolean hasSymbol(final String _symbol){
		BinaryOperators[] _operators = BinaryOperators.values();
		boolean _result = false;
		
		for (BinaryOperators _operator  : _operators) {
			// Exact match only: "<=" is found, "=<" is not, and null gives false.
			if (_operator.getSymbol().equals(_symbol)) {
				_result = true;
				break;
			}
		}
		return _result;
	}	
	 
	public String getSymbol(){
		return symbol;
	}
}
