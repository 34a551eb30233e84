package com.ralmevio.eobject.core.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralmevio.eobject.core.filter.element.FilterEntity;
import com.ralmevio.eobject.core.filter.element.Operation;
import com.ralmevio.eobject.core.filter.element.operator.AndOperator;
import com.ralmevio.eobject.core.filter.element.operator.BinaryOperators;
import com.ralmevio.eobject.core.filter.element.operator.OrOperator;

import org.junit.Test;

public class FilterTest {

	private static Operation operation(String arg1, String operator, String arg2) {
		Operation operation = new Operation();
		operation.setArg1(arg1);
		operation.setOperator(operator);
		operation.setArg2(arg2);
		return operation;
	}

	private static Filter filter(FilterEntity element) {
		Filter filter = new Filter();
		filter.setElement(element);
		return filter;
	}

	@Test
	public void operatorsAreEmptyOnlyWithoutChildren() {
		AndOperator and = new AndOperator();
		assertTrue(filter(and).isEmpty());
		OrOperator or = new OrOperator();
		or.getElements().add(operation("status", "=", "ACTIVE"));
		or.getElements().add(operation("status", "=", "UPGRADING"));
		and.getElements().add(or);
		assertFalse(and.isEmpty());
		assertFalse(filter(and).isEmpty());
		// an empty child still counts
		OrOperator withEmptyChild = new OrOperator();
		withEmptyChild.getElements().add(new AndOperator());
		assertFalse(filter(withEmptyChild).isEmpty());
	}

	@Test
	public void filterNeedsACompleteOperation() {
		Operation partial = operation("name", "=", null);
		assertFalse(partial.isEmpty());
		assertTrue(filter(partial).isEmpty());
		assertTrue(operation(null, "", null).isEmpty());
		assertFalse(filter(operation("name", "=", "gw")).isEmpty());
		assertFalse(new Filter().isEmpty());
	}

	@Test
	public void equalityFollowsChildrenAndOperatorKind() {
		AndOperator and1 = new AndOperator();
		and1.getElements().add(operation("a", "<", "1"));
		and1.getElements().add(operation("a", "<", "1"));
		assertEquals(1, and1.getElements().size());
		AndOperator and2 = new AndOperator();
		and2.getElements().add(operation("a", "<", "1"));
		assertEquals(filter(and1), filter(and2));
		assertEquals(filter(and1).hashCode(), filter(and2).hashCode());
		OrOperator or = new OrOperator();
		or.getElements().add(operation("a", "<", "1"));
		assertNotEquals(filter(and1), filter(or));
		assertEquals(" and ", and1.getSymbol());
		assertEquals(" or ", or.getSymbol());
	}

	@Test
	public void binaryOperatorSymbols() {
		assertTrue(BinaryOperators.hasSymbol("<="));
		assertFalse(BinaryOperators.hasSymbol("=<"));
		assertFalse(BinaryOperators.hasSymbol(null));
	}
}
