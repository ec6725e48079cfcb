/*
 * Fills numbered placeholders of the form {%n} into message templates, replacing only the first
 * occurrence of each placeholder.
 */
package unnamed;

final public class StringFormatter
{
	public final static String nullToEmpty(final String input)
	{
		return (input==null)?"":input;
	}




	public final static String substituteFirst(final String input, final String s)
	{
		final int index;
		// A template without {%1} comes back unchanged; otherwise e.g. "A{%1}B" with "x" gives
		// "AxB".
		if ((index=input.indexOf("{%1}"))==-1)
			return input;
		final StringBuffer sb=new StringBuffer(input.length() +s.length());
		sb.append(input.substring(0, index));
		sb.append(s);
		sb.append(input.substring(index+"{%1}".length()));
		return sb.toString();
	}




	public final static String substituteSecond(final String input, final String first, final String second)
	{
		// {%1} is filled first, then the first {%2} in that result.
		String s=substituteFirst(input, first);
		final int index;
		if ((index=s.indexOf("{%2}"))==-1)
			return s;
		final StringBuffer sb=new StringBuffer(s.length() +first.length());
		sb.append(s.substring(0,index));
		sb.append(second);
		sb.append(s.substring(index+"{%2}".length()));
		return sb.toString();
	}




	public final static String substituteAll(String string, final String[] ss)
	{
		final StringBuffer buffer=new StringBuffer(string.length()+ss.length*20);
		for (int i=0; i<ss.length; ++i){
			// Builds the placeholder for each argument in order, {%1} for ss[0]; a placeholder
			// missing from the string is skipped.
			final String string2=new StringBuffer("{%").append(i+1).append("}").toString();
			final int j;
			if ((j=string.indexOf(string2))==-1)
				continue;
			buffer.delete(0,buffer.length());
			buffer.append(string.substring(0,j));
			buffer.append(ss[i]);
			buffer.append(string.substring(j+string2.length()));
			string=buffer.toString();
		}
		return string;
	}
}
