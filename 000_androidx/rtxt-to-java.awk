# Writes one library's R.java from its R.txt (aapt's symbol list); run with -v pkg=PACKAGE.
# Ids in a library R.txt are all 0: each gets a distinct app-range id (lib numbers the library); styleable indices stay.
$1 == "int" { v = $2 == "styleable" ? $4 : sprintf("0x%x", 2130706432 + 65536 * 16 + 8192 * lib + NR); fields[$2] = fields[$2] "    public static int " $3 " = " v ";\n" }
$1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); fields[$2] = fields[$2] "    public static int[] " $3 " = " v ";\n" }
END {
  printf "package %s;\npublic final class R {\n", pkg
  for (t in fields) printf "  public static final class %s {\n%s  }\n", t, fields[t]
  printf "}\n"
}
