/*
 * Checks the interpreter end to end: each test joins source lines, runs them through
 * RunHarness.runProgram and compares the whole printed text, so every space and line break
 * matters. Expected strings follow by hand from the rules each program exercises.
 */
package com.velritix.basiccore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules the language rests on, each group run as a program through its iCode.
@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends RunHarness
{
	/**
	 * Joins with newline only; runProgram appends the final newline and its end marker.
	 */
	private static String lines(String... lines)
	{
		return String.join("\n", lines);
	}

	@Test
	public void operatorsFollowTheirPrecedence() throws Exception
	{
		// 2 ^ 3 ^ 2 gives 512, so powers group from the right (2 ^ 9); -2 ^ 2 gives -4, so the
		// power binds before the minus; 7 / 2 gives 3.5; 10 - 4 - 3 gives 3, grouping from the
		// left.
		assertEquals("14 20 512 -4 3.5 3\nTrue False True True False False\nab2 3141 272\n",
				runProgram(lines(
						"Print 2 + 3 * 4; \" \"; (2 + 3) * 4; \" \"; 2 ^ 3 ^ 2; \" \"; -2 ^ 2; \" \"; 7 / 2; \" \"; 10 - 4 - 3",
						"Print 1 < 2; \" \"; 2 <= 1; \" \"; \"abc\" < \"abd\"; \" \"; 3 = 3 And Not 2 > 3; \" \"; 0 Or 1 = 2; \" \"; 3 > 2 + 1",
						"PRINT \"a\" + \"b\" + str$(1 + 1); \" \"; Int(Pi * 1000); \" \"; Round(E * 100)")));
	}

	@Test
	public void stringAndBigFunctionsDoTheirWork() throws Exception
	{
		// Positions are 1-based: in Hello World, Mid$(t$, 7, 3) is Wor, and InStr finds o at 5, or
		// at 8 when searching from 6; a miss and Val of x both give 0.
		assertEquals("11Hello|World|Wor|World\nHELLO WORLD hello world 5 8 0\nA97 13.5 0 0.3\ntab\there \"q\"\n"
				+ "0.3 -0.5 -37037036703703703670 0.3333333333 2.5\n",
				runProgram(lines(
						"s$ = \"  Hello World  \"",
						"t$ = Trim$(s$)",
						"Print Len(t$); Left$(t$, 5); \"|\"; Right$(t$, 5); \"|\"; Mid$(t$, 7, 3); \"|\"; Mid$(t$, 7)",
						"Print Upper$(t$); \" \"; Lower$(t$); \" \"; InStr(t$, \"o\"); \" \"; InStr(t$, \"o\", 6); \" \"; InStr(t$, \"z\")",
						"Print Chr$(65); ASCII(\"a\"); \" \"; Val(\"12.5\") + 1; \" \"; Val(\"x\"); \" \"; Str$(0.1 + 0.2)",
						"Print \"tab\\there \\\"q\\\"\"",
						"Print BigAdd$(\"0.1\", \"0.2\"); \" \"; BigSub$(\"1\", \"1.5\"); \" \"; BigMult$(\"-3\", \"12345678901234567890\"); "
								+ "\" \"; BigDiv$(\"1\", \"3\", 10); \" \"; BigDiv$(\"10\", \"4\")")));
	}

	@Test
	public void controlFlowBranchesLoopsAndJumps() throws Exception
	{
		// Traced: n starts at 0, rises to 3, then 5, falls to 2 where Exit Do leaves, then climbs
		// by tens to 32; Exit For leaves only its own loop, so i stops at 4 and j at 3; the second
		// Gosub returns early, so bumped prints once.
		assertEquals("onetwothreemany\n10 7 4 1 \n3 5 2 32\n43\nbumped k=2\nno\n", runProgram(lines(
				"For i = 1 To 4",
				"  If i = 1 Then",
				"    Print \"one\";",
				"  ElseIf i = 2 Then",
				"    Print \"two\";",
				"  ElseIf i = 3 Then",
				"    Print \"three\";",
				"  Else",
				"    Print \"many\";",
				"  End If",
				"Next",
				"Print",
				"For i = 10 To 1 Step -3",
				"  Print i; \" \";",
				"Next i",
				"Print",
				"Do While n < 3",
				"  n = n + 1",
				"Loop",
				"Print n; \" \";",
				"Do",
				"  n = n + 1",
				"Loop Until n >= 5",
				"Print n; \" \";",
				"Do Until n = 0",
				"  n = n - 1",
				"  If n = 2 Then Exit Do",
				"Loop",
				"Print n; \" \";",
				"Do",
				"  n = n + 10",
				"Loop While n < 30",
				"Print n",
				"For i = 1 To 10",
				"  For j = 1 To 10",
				"    If j = 3 Then Exit For",
				"  Next j",
				"  If i = 4 Then Exit For",
				"Next i",
				"Print i; j",
				"Gosub bump",
				"Gosub bump",
				"Goto after",
				"bump:",
				"k = k + 1",
				"If k = 2 Then Return",
				"Print \"bumped\";",
				"Return",
				"after:",
				"Print \" k=\"; k",
				"If 1 > 2 Then Print \"yes\" Else Print \"no\"")));
	}

	@Test
	public void subsTakeParametersInTheirOwnScopeAndShareGlobals() throws Exception
	{
		// x inside a sub is its own variable (6, then 8) while the outer x stays 5; total and
		// names$ are Global, so total ends at 1 + 6 + 8 = 15.
		assertEquals("in sub x=6\nin sub x=8\nx=5 total=15 names=ab\n3 2 1 \n", runProgram(lines(
				"Global total, names$",
				"total = 1",
				"x = 5",
				"Sub addTo(n, label$)",
				"  x = n * 2",
				"  total = total + x",
				"  names$ = names$ + label$",
				"  Print \"in sub x=\"; x",
				"End Sub",
				"Sub countdown(n)",
				"  If n > 0 Then Print n; \" \";",
				"  If n > 0 Then countdown n - 1",
				"End Sub",
				"addTo 3, \"a\"",
				"addTo(4, \"b\")",
				"Print \"x=\"; x; \" total=\"; total; \" names=\"; names$",
				"countdown 3",
				"Print")));
	}

	@Test
	public void arraysAndCollectionsKeepTheirValuesAndCopies() throws Exception
	{
		// Dim bounds are inclusive and values fill rows in order, so a(2, 1) becomes 2 + 3 = 5 and
		// n$(2) stays empty. Put takes the value before the key, so dup, copied before 11 replaces
		// ten, still gives 10. The list stores a copy of inner, so c has size 1 while inner has 2.
		// The queue gives 1, the stack 3, a missing sparse key 0.
		assertEquals("145y[]\n2 10 11 zehn\n3 1 2\nab2\n13 4 9 0 222\n", runProgram(lines(
				"Dim a(2, 1) = 1, 2, 3, 4, 5, 6",
				"Dim n$(2) = \"x\", \"y\"",
				"a(2, 1) = a(0, 1) + a(1, 0)",
				"Print a(0, 0); a(1, 1); a(2, 1); n$(1); \"[\"; n$(2); \"]\"",
				"h = CreateHashTable()",
				"Put h, 10, \"ten\"",
				"Put h, \"zehn\", \"de\"",
				"dup = CreateHashTable(h)",
				"Put h, 11, \"ten\"",
				"Get dup, v, \"ten\"",
				"Get h, w, \"ten\"",
				"Get h, z$, \"de\"",
				"Print GetSize(h); \" \"; v; \" \"; w; \" \"; z$",
				"l = CreateArrayList()",
				"Put l, \"b\"",
				"Put l, \"a\", 0",
				"inner = CreateArrayList()",
				"Put inner, 1",
				"Put l, inner",
				"Put inner, 2",
				"Get l, c, 2",
				"Print GetSize(l); \" \"; GetSize(c); \" \"; GetSize(inner)",
				"Remove l, first$, 0",
				"Get l, second$",
				"Print first$; second$; GetSize(l)",
				"q = CreateQueue()",
				"s = CreateStack()",
				"sp = CreateSparseArray()",
				"For i = 1 To 3",
				"  Put q, i",
				"  Put s, i",
				"  Put sp, i * i, i * 100",
				"Next i",
				"Remove q, qa",
				"Remove s, sa",
				"Get sp, spv, 200",
				"Remove sp, spr, 300",
				"Get sp, gone, 300",
				"Print qa; sa; \" \"; spv; \" \"; spr; \" \"; gone; \" \"; GetSize(q); GetSize(s); GetSize(sp)")));
	}
}
