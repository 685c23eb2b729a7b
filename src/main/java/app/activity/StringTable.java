package app.activity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** 문자열의 ID 정보를 관리하는 StringTable 클래스
 */
public class StringTable {
    public static final byte[] signature = new byte [] { 'S', 'P', 'E', 'D'};    //!< 저장되는 StringTable의 앞부분에 붙는 레이블
    /**
     * Both maps are updated together under the idToName lock.
     */
    public final Map<Byte, String> idToName = new HashMap(); //!< Id와 Name을 맵핑하기 위한 해시 맵
    public final Map<String, Byte> nameToId = new HashMap(); //!< 문자열과 ID를 맵핑하기 위한 해시 맵

    public String tableName;  //!< 테이블의 이름
    public String filePath;

    /** StringTable 객체의 생성자
     * @param sTableName 생성할 테이블의 이름
     * @param sFilePath 생성한 테이블을 파일로 저장하기 위한 경로
     */
    public StringTable(PatchHost ctx, String sTableName, String sFilePath) {
        tableName = sTableName;

        filePath = sFilePath;
    }

    public void register(byte id, String title) throws IOException {
        synchronized (idToName) {
            // Re-registering an existing id or title overwrites only that key's entry, which can
            // leave a stale pair in the other map.
            idToName.put(id, title);     //!< Id와 title을 맵핑시킨다.
            nameToId.put(title, id);     //!< title과 Id를 맵핑시킨다.
        }

        save();
    }

    /**
     * 0 means "not registered", because allocateId never hands out 0.
     */
    public byte getId(String title) {
        synchronized (idToName) {
            return nameToId.containsKey(title) ? nameToId.get(title): 0;
        }
    }

    public byte allocateId(String title) throws IOException {
        int id = 1;
        synchronized (idToName) {
            // 0이 아닌 값 중에 할당되지 않은 ID를 검색한다.
            for (; id != 0 && idToName.containsKey((byte) id); id++, id = (byte) id);
            // register runs before the lock is released, so concurrent callers get different ids.
            if (id != 0) { // 사용 가능한 ID를 찾는 경우
                register((byte) id, title); // ID와 타이틀을 등록한다.
            }
        }
        // id가 0이면 0을 반환 함
        return (byte) id;
    }

    public String getName(byte id) {
        synchronized (idToName) {
            // Unknown ids give an empty string, not null.
            return idToName.containsKey(id) ? idToName.get(id) : "";
        }
    }


    public void save() throws IOException {
        // Header size is the 4 signature bytes plus a 4-byte little-endian entry count. Each entry
        // then adds one id byte and its encoded string length.
        int length = (signature.length) + 4;

        synchronized (idToName) {
            // count total string table length of ids and strings
            for (byte id : idToName.keySet())
                length += 1 + idToName.get(id).getBytes(StandardCharsets.UTF_8).length;

            // build string table buffer
            ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(signature);
            buffer.putInt(idToName.size());

            // Iterates the same map inside the same lock as the sizing pass, so the written
            // entries match the computed length.
            for (byte id : idToName.keySet()) {
                buffer.put(id);
                buffer.put(idToName.get(id).getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
