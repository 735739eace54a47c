# STAND-IN helper, sourced by the flash tool stand-ins in this folder (avrdude, STMFlashLoader.exe):
# check_hex FILE checks that FILE is valid Intel HEX (every record well formed with a right
# checksum, ended by an EOF record) and sets HEX_BYTES to the count of data bytes; else it sets
# HEX_ERROR and returns 1.
check_hex() {
    HEX_BYTES=0
    HEX_ERROR=""
    local line n=0 eof=0 i sum count type
    if [ ! -r "$1" ]; then HEX_ERROR="can't open input file $1"; return 1; fi
    while IFS= read -r line || [ -n "$line" ]; do
        line=${line%$'\r'}
        n=$((n + 1))
        [ -z "$line" ] && continue
        if [ $eof = 1 ] || ! [[ $line =~ ^:([0-9A-Fa-f]{2})+$ ]]; then
            HEX_ERROR="$1 line $n: not an Intel HEX record"; return 1
        fi
        count=$((16#${line:1:2}))
        type=$((16#${line:7:2}))
        if [ ${#line} -ne $((11 + 2 * count)) ]; then
            HEX_ERROR="$1 line $n: record length does not match its byte count"; return 1
        fi
        sum=0
        for ((i = 1; i < ${#line}; i += 2)); do sum=$((sum + 16#${line:i:2})); done
        if [ $((sum & 255)) -ne 0 ]; then HEX_ERROR="$1 line $n: checksum error"; return 1; fi
        [ $type = 0 ] && HEX_BYTES=$((HEX_BYTES + count))
        [ $type = 1 ] && eof=1
    done < "$1"
    if [ $eof = 0 ]; then HEX_ERROR="$1: no end-of-file record"; return 1; fi
    return 0
}
